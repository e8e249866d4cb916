package com.privalio.gpstracking;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.TrackingServer;

/**
 * Test plumbing: the stand-in server in-process, the main looper run while real HTTP goes on, and
 * the user's own steps.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static TrackingServer startServer() throws IOException {
        TrackingServer server = new TrackingServer(Paths.get("stubs/server/data.json"));
        server.start(0);
        return server;
    }

    /**
     * Lets the app's requests under way (its socket aside) answer in this test, before the server
     * goes: a late answer would reach the next test's main looper. The broadcast manager, which
     * outlives the test's app, forgets this test's receivers too.
     */
    public static void settle() {
        answered();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Waits until the app's requests under way (its socket aside) have answered on the main looper. */
    public static void answered() {
        OkHttpClient client = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "client");
        if (client != null) {
            waitFor("the requests under way", () -> client.dispatcher().queuedCallsCount() == 0
                    && client.dispatcher().runningCalls().stream().allMatch(call -> call.request().url().encodedPath().endsWith("/socket"))
                    && shadowOf(Looper.getMainLooper()).isIdle());
        }
    }

    /**
     * Runs the main looper until the condition holds; fails after 15 s.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Reports a position the way a device does, with its unique id and key/value pairs; returns
     * the server's answer.
     */
    public static String report(TrackingServer server, String uniqueId, String... pairs) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(server.url()).newBuilder().addQueryParameter("id", uniqueId);
        for (int i = 0; i < pairs.length; i += 2) {
            url.addQueryParameter(pairs[i], pairs[i + 1]);
        }
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url.build()).build()).execute()) {
            return response.body().string();
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Logs in from the launcher screen as a user does and starts the map screen it opens.
     */
    public static MainActivity login(TrackingServer server, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.url, server.url());
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        return startNext(login, MainActivity.class);
    }

    /**
     * Waits until the activity starts another one and brings that up.
     */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        waitFor("a started " + type.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The GoogleMap of the map fragment with the given id.
     */
    public static GoogleMap map(FragmentManager fragments, int id) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragments.findFragmentById(id)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /**
     * The texts (or, where empty, the hints) of the shown text views under root, in layout order.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            CharSequence text = view.getText().length() > 0 ? view.getText() : view.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }
}
