/*
 * The login button flags every empty field and, if none is empty, saves url, email and password to
 * APP_PREF. It then calls login, which relies on MainApplication reading those same preferences.
 * When the session is ready, login sets the "authenticated" flag, opens MainActivity and closes
 * itself. When the flag is already set, onCreate logs in right away without a tap.
 */
package com.privalio.gpstracking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.APIService.WebService;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Asks for the server url, email and password, keeps them in APP_PREF and logs in. Once a login
 * has succeeded, later starts log in with the stored values until MapFragment's logout.
 */
public class LoginActivity extends AppCompatActivity {

    private SharedPreferences preferences;
    private EditText url;
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        url = findViewById(R.id.url);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        // Only url and email are refilled; the password field always starts empty.
        url.setText(preferences.getString("url", null));
        email.setText(preferences.getString("email", null));

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean complete = true;
                // Every field is checked instead of stopping at the first, so all the empty ones
                // show an error together.
                for (EditText field : new EditText[]{url, email, password}) {
                    if (TextUtils.isEmpty(field.getText())) {
                        field.setError(getString(R.string.error_required));
                        complete = false;
                    }
                }
                if (complete) {
                    // The values must be in APP_PREF before login, since MainApplication reads
                    // them from there. apply updates the in-memory preferences at once, so that
                    // read sees them.
                    preferences.edit()
                            .putString("url", url.getText().toString())
                            .putString("email", email.getText().toString())
                            .putString("password", password.getText().toString())
                            .apply();
                    login();
                }
            }
        });

        // Auto-login uses the stored values even though the form is shown first.
        if (preferences.getBoolean("authenticated", false)) {
            login();
        }
    }

    private void login() {
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // The flag is set only after the server accepted the login, which makes later
                // starts skip the form.
                preferences.edit().putBoolean("authenticated", true).apply();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public boolean onFailure() {
                // Returning false shows the server's or url error as a toast, and the form stays
                // open for correction.
                return false;
            }
        });
    }
}
