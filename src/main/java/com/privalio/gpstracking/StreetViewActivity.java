/*
 * Builds a maps panorama address from the two coordinate strings in the starting intent and loads
 * it in a JavaScript-enabled WebView, below a toolbar whose up arrow closes the screen.
 */
package com.privalio.gpstracking;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

/**
 * Shows the street-level panorama at the "latitude" and "longitude" string extras.
 */
public class StreetViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // The @ segment is appended pre-encoded so the builder leaves it as is, while the
        // viewpoint is joined as latitude,longitude and then encoded: extras -23.5 and -46.6 give
        // a viewpoint of -23.5,-46.6 once decoded.
        Uri panorama = new Uri.Builder()
                .scheme("https")
                .authority("www.google.com")
                .appendPath("maps")
                .appendEncodedPath("@")
                .appendQueryParameter("api", "1")
                .appendQueryParameter("map_action", "pano")
                .appendQueryParameter("viewpoint", getIntent().getStringExtra("latitude") + "," + getIntent().getStringExtra("longitude"))
                .build();

        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(panorama.toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home, and finishing returns to the screen that
        // started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
