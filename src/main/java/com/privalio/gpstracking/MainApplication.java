/*
 * Keeps one session and hands it out through getServiceAsync, which always answers on the main
 * thread. Callers arriving with no session are queued, and only the first one starts login. login
 * builds a fresh client and Retrofit from APP_PREF and posts api/session. On success it stores
 * client, service and user and calls every queued caller. On failure it calls their onFailure and
 * shows the message unless all of them handled it. removeService clears the session so the next
 * request logs in again.
 */
package com.privalio.gpstracking;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Model.User;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Keeps the logged-in session: the HTTP client (whose cookies also authenticate the socket), the
 * Retrofit service for the stored server url and the user.
 */
public class MainApplication extends Application {

    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        /**
         * Returns true when the caller has handled the failure; otherwise its message is shown.
         */
        boolean onFailure();
    }

    /**
     * Every callback and every Retrofit reply is posted to this main-looper handler, which is why
     * the fields and queue need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Callers waiting for the login under way; touched on the main thread only.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();
    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    private User user;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    /**
     * Calls back on the main thread, from any thread, logging in with the url, email and password
     * stored in APP_PREF when there is no session yet.
     */
    public void getServiceAsync(final GetServiceCallback callback) {
        // The request is posted even when the caller is on the main thread, so onServiceReady
        // never runs inside getServiceAsync itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    callback.onServiceReady(client, retrofit, service);
                    return;
                }
                callbacks.add(callback);
                // Later callers only join the queue, so several requests during one login produce
                // a single api/session call.
                if (callbacks.size() == 1) {
                    login();
                }
            }
        });
    }

    private void login() {
        SharedPreferences preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        String url = preferences.getString("url", "");
        // Each attempt gets a new client with an empty cookie jar, and only a successful one is
        // kept. The session cookie from api/session then travels with every later request.
        final OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(new CookieManager()))
                .build();
        final Retrofit retrofit;
        try {
            retrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(url.endsWith("/") ? url : url + "/")
                    .addConverterFactory(JacksonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Retrofit replies therefore run on the main thread, the same thread
                            // that touches callbacks and the session fields.
                            handler.post(command);
                        }
                    })
                    .build();
        } catch (IllegalArgumentException e) {
            // A url that Retrofit cannot parse fails the waiting callers here, before any request
            // is sent.
            loginFailed(e.getMessage());
            return;
        }
        final WebService service = retrofit.create(WebService.class);
        service.addSession(preferences.getString("email", null), preferences.getString("password", null))
                .enqueue(new WebServiceCallback<User>(this) {
                    @Override
                    public void onSuccess(Response<User> response) {
                        // The fields are set only on success, so a non-null service is what marks
                        // a live session.
                        MainApplication.this.client = client;
                        MainApplication.this.retrofit = retrofit;
                        MainApplication.this.service = service;
                        user = response.body();
                        // The queue is emptied before the callers run, so a later login starts
                        // with only new waiters.
                        for (GetServiceCallback callback : takeCallbacks()) {
                            callback.onServiceReady(client, retrofit, service);
                        }
                    }

                    // Overrides the base toast. Both network errors and non-2xx replies, which
                    // WebServiceCallback turns into a ServiceException, end here.
                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        loginFailed(t.getMessage());
                    }
                });
    }

    private void loginFailed(String message) {
        boolean handled = true;
        for (GetServiceCallback callback : takeCallbacks()) {
            // The non-short-circuit &= asks every caller; with two waiters returning true and
            // false, the message is still shown.
            handled &= callback.onFailure();
        }
        if (!handled) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private List<GetServiceCallback> takeCallbacks() {
        List<GetServiceCallback> waiting = new ArrayList<>(callbacks);
        callbacks.clear();
        return waiting;
    }

    /**
     * Null before the first login and after removeService.
     */
    public User getUser() {
        return user;
    }

    /**
     * Forgets the session, so the next call logs in again.
     */
    public void removeService() {
        // APP_PREF is left as it is, so the next getServiceAsync logs in again with the stored
        // credentials.
        client = null;
        retrofit = null;
        service = null;
        user = null;
    }
}
