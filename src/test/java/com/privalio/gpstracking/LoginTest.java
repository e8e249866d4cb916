/*
 * Robolectric tests of the login screen and the logged-in session, run against a stub tracking
 * server that each test starts fresh and shuts down afterwards. Each test drives the real
 * activities and checks results in three places: the views, the shared preferences the app writes,
 * and the stub server's own state. The TestSupport helpers do the typing, logging in, starting the
 * next activity and polling until a condition holds, so tests wait on conditions rather than fixed
 * sleeps.
 */
package com.privalio.gpstracking;

import static com.privalio.gpstracking.TestSupport.login;
import static com.privalio.gpstracking.TestSupport.settle;
import static com.privalio.gpstracking.TestSupport.startNext;
import static com.privalio.gpstracking.TestSupport.startServer;
import static com.privalio.gpstracking.TestSupport.type;
import static com.privalio.gpstracking.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.FirebaseMessaging;
import com.privalio.gpstracking.APIService.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Created anew in setUp for every test, so no test sees users, sockets or fixes left by
     * another.
     */
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        settle();
        server.shutdown();
    }

    /**
     * Reads the same preferences file, "APP_PREF", that the assertions expect the login and logout
     * code to write.
     */
    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherShowsTheFieldsAndRefusesAnEmptyOne() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText url = activity.findViewById(R.id.url);
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        // All three fields must be on screen on a fresh launch; the password field is checked the
        // same way after logout further down.
        assertTrue(url.isShown() && email.isShown() && password.isShown());

        // The email is deliberately left blank while the URL and password are filled, so only the
        // email should be refused.
        type(activity, R.id.url, server.url());
        type(activity, R.id.password, "admin");
        activity.findViewById(R.id.login).performClick();

        // Only the empty field gets the required error, and because the form is refused nothing is
        // stored and no next activity is started.
        assertEquals(activity.getString(R.string.error_required), email.getError().toString());
        assertNull(url.getError());
        assertNull(preferences().getString("email", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goodLoginOpensTheMapAndTheNextStartSkipsTheForm() {
        login(server, "admin@example.com", "admin");
        assertTrue(preferences().getBoolean("authenticated", false));
        assertEquals(server.url(), preferences().getString("url", null));

        // A second launch, with the flag and URL now stored, must go straight to MainActivity and
        // finish itself instead of showing the form again.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        startNext(again, MainActivity.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.url, server.url());
        type(activity, R.id.email, "admin@example.com");
        type(activity, R.id.password, "wrong");
        activity.findViewById(R.id.login).performClick();

        // The toast comes back from the server asynchronously after the click, so the test polls
        // for it before reading its text.
        waitFor("the error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Email ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(preferences().getBoolean("authenticated", false));
    }

    @Test
    public void logoutGoesBackToTheLoginWhichAsksAgain() throws Exception {
        // The stub server keeps its open sockets in a private field; reflection reads it so the
        // test can tell when the app's live connection opens and closes.
        Field field = TrackingServer.class.getDeclaredField("sockets");
        field.setAccessible(true);
        Map<?, ?> sockets = (Map<?, ?>) field.get(server);
        MainActivity main = login(server, "admin@example.com", "admin");
        waitFor("the socket", () -> {
            // Reads of the map are made under the server's lock, because the server's threads
            // change it while the test polls.
            synchronized (server) {
                return sockets.size() == 1;
            }
        });
        // Pending main-thread work is drained first so the toolbar menu is in place before the
        // logout action is fired.
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout must clear the authenticated flag and the password; the email is kept, which the
        // new login screen shows filled in below.
        assertFalse(preferences().getBoolean("authenticated", true));
        assertNull(preferences().getString("password", null));
        // Logout must also close the server connection, and that close must not bring up the
        // connection-lost dialog.
        waitFor("the socket to close", () -> {
            synchronized (server) {
                return sockets.isEmpty();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing)); // no retry offered
        // The login screen is built from the very intent logout started, so it must stay open and
        // ask for the password again instead of skipping ahead.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isFinishing());
        assertEquals("admin@example.com", ((EditText) again.findViewById(R.id.email)).getText().toString());
        assertTrue(again.findViewById(R.id.password).isShown());
    }

    @Test
    public void pushTokenIsAddedToTheUserOnce() throws Exception {
        login(server, "admin@example.com", "admin");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The device's push token must reach the server as the user's notificationTokens attribute
        // after login.
        waitFor("the token on the server", () -> token.equals(((Map<?, ?>) server.user(1).get("attributes")).get("notificationTokens")));

        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        // Dropping the cached service makes the next start log in again from the stored
        // credentials.
        application.removeService(); // as a new process would
        startNext(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // After that second login, both the app's user and the server's user still hold exactly
        // the one token, not a second copy of it.
        assertEquals(token, application.getUser().getAttributes().get("notificationTokens"));
        assertEquals(token, ((Map<?, ?>) server.user(1).get("attributes")).get("notificationTokens"));
    }

    @Test
    public void serverSettingsAreKept() {
        login(server, "admin@example.com", "admin");
        waitFor("ui_hide", () -> "raw,index".equals(preferences().getString("ui_hide", null)));
    }

    @Test
    public void applicationServesEveryCallerThatAskedDuringTheLogin() {
        // The credentials are stored beforehand, so getServiceAsync can log in without any screen.
        preferences().edit().putString("url", server.url()).putString("email", "admin@example.com").putString("password", "admin").apply();
        List<WebService> served = new ArrayList<>();
        MainApplication.GetServiceCallback callback = new MainApplication.GetServiceCallback() {
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                served.add(service);
            }

            public boolean onFailure() {
                // Any login failure fails the test at once, so nobody has to wait for the poll
                // below to time out.
                throw new AssertionError("login failed");
            }
        };
        ((MainApplication) RuntimeEnvironment.getApplication()).getServiceAsync(callback);
        ((MainApplication) RuntimeEnvironment.getApplication()).getServiceAsync(callback);
        // Two requests are made while the first login is still under way; both must be answered,
        // and with the same WebService instance, so one login serves every waiting caller.
        waitFor("both callers", () -> served.size() == 2);
        assertSame(served.get(0), served.get(1));
    }
}
