/*
 * Adds the map fragment on first creation and listens on the local broadcast bus for its login
 * event. The answer comes back on the same bus: the push token is fetched asynchronously and
 * broadcast as EVENT_TOKEN. The receiver is registered in onCreate and removed in onDestroy.
 */
package com.privalio.gpstracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.privalio.gpstracking.Fragment.MapFragment;

/**
 * Hosts the map. Answers MapFragment's login broadcast with this install's push token, which the
 * fragment registers with the user on the server.
 */
public class MainActivity extends AppCompatActivity {

    private LocalBroadcastManager broadcastManager;

    /**
     * The token arrives asynchronously, so the reply is a second broadcast and not a return value.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                @Override
                public void onSuccess(String token) {
                    broadcastManager.sendBroadcast(new Intent(MapFragment.EVENT_TOKEN).putExtra(MapFragment.KEY_TOKEN, token));
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the fragment is added, so a login broadcast sent from
        // the fragment's startup is caught.
        broadcastManager.registerReceiver(loginReceiver, new IntentFilter(MapFragment.EVENT_LOGIN));
        // After recreation the fragment manager restores the existing map fragment, so adding
        // another one would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, new MapFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the receiver pairs with its registration in onCreate, so a destroyed activity
        // no longer answers broadcasts.
        broadcastManager.unregisterReceiver(loginReceiver);
    }
}
