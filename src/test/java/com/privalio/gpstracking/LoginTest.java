package com.privalio.gpstracking;

import static com.privalio.gpstracking.TestSupport.login;
import static com.privalio.gpstracking.TestSupport.startNext;
import static com.privalio.gpstracking.TestSupport.startServer;
import static com.privalio.gpstracking.TestSupport.type;
import static com.privalio.gpstracking.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherShowsTheFieldsAndRefusesAnEmptyOne() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText url = activity.findViewById(R.id.url);
        EditText email = activity.findViewById(R.id.email);
        EditText password = activity.findViewById(R.id.password);
        assertTrue(url.isShown() && email.isShown() && password.isShown());

        type(activity, R.id.url, server.url());
        type(activity, R.id.password, "admin");
        activity.findViewById(R.id.login).performClick();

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

        waitFor("the error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Email ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(preferences().getBoolean("authenticated", false));
    }
}
