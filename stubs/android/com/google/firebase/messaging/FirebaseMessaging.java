// Stand-in for Firebase Cloud Messaging: the real library needs Google's servers to make a token, which this machine cannot reach, so this makes one per install and keeps it.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    /** The install's token: random on first call, then read back from SharedPreferences. */
    public Task<String> getToken() {
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("fcm_token_stand_in", Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
            return Tasks.forResult(token);
        }
    }
}
