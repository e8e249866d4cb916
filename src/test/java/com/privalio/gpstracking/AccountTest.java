/*
 * Drives the account items of the map screen's toolbar menu under Robolectric, against a test
 * tracking server started for each test. Each test logs in, usually as admin through tap, fires
 * one menu item, and then checks the resulting dialog, toast, started intent or the server's
 * stored user record. The password test walks the whole round, from validation errors to a refused
 * old password and an accepted new one.
 */
package com.privalio.gpstracking;

import static com.privalio.gpstracking.TestSupport.login;
import static com.privalio.gpstracking.TestSupport.settle;
import static com.privalio.gpstracking.TestSupport.startNext;
import static com.privalio.gpstracking.TestSupport.startServer;
import static com.privalio.gpstracking.TestSupport.texts;
import static com.privalio.gpstracking.TestSupport.type;
import static com.privalio.gpstracking.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private TrackingServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test keeps one test's password change from leaking into the next.
        server = startServer();
        // no permission request: the map's own start opens nothing but what the user taps
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Settling runs before the shutdown, so anything the test left running still meets a live
        // server.
        settle();
        server.shutdown();
    }

    /**
     * Logs in as admin and taps the map menu's item.
     */
    private Menu tap(int item) {
        main = login(server, "admin@example.com", "admin");
        // Idling the main looper lets the map screen build its toolbar menu before an item is
        // fired.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(item, 0);
        return menu;
    }

    @Test
    public void changedPasswordIsSavedAndNeededForTheNextLogin() {
        tap(R.id.change_password);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up by its fragment tag, so this tag must stay in step with the one
        // the menu action uses.
        View dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("Mudar senha")).getView();
        EditText password = dialog.findViewById(R.id.new_password);
        EditText confirm = dialog.findViewById(R.id.confirm_password);
        dialog.findViewById(R.id.save).performClick();
        assertEquals(main.getString(R.string.error_required), password.getError().toString());
        password.setText("novo");
        confirm.setText("outro");
        dialog.findViewById(R.id.save).performClick();
        assertEquals(main.getString(R.string.error_password_mismatch), confirm.getError().toString());
        // After the empty save and the mismatched save, user 1 on the server still holds the old
        // password, so neither attempt sent a change.
        assertEquals("admin", server.user(1).get("password"));

        confirm.setText("novo");
        dialog.findViewById(R.id.save).performClick();
        // The save goes over the network, so the test polls for the success toast before it reads
        // the server record and the stored preference.
        waitFor("the saved toast", () -> "Senha alterada".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("novo", server.user(1).get("password"));
        assertEquals("novo", main.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getString("password", null));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_logout, 0);
        LoginActivity login = startNext(main, LoginActivity.class);
        type(login, R.id.password, "admin");
        login.findViewById(R.id.login).performClick();
        // Logging in with the old password must show the refusal toast and start nothing; the new
        // password then reaches the map screen again.
        waitFor("the refusal", () -> "Email ou senha inválidos".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        type(login, R.id.password, "novo");
        login.findViewById(R.id.login).performClick();
        startNext(login, MainActivity.class);
    }

    @Test
    public void readOnlyUsersHaveNoPasswordChange() {
        main = login(server, "viewer@example.com", "viewer");
        shadowOf(Looper.getMainLooper()).idle();
        // For a read-only user the item is still in the menu but is hidden.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.change_password).isVisible());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        tap(R.id.action_about);
        AboutActivity about = startNext(main, AboutActivity.class);
        assertTrue(texts(about.getWindow().getDecorView()).containsAll(Arrays.asList("GPS Tracking", "Versão 2.1")));
    }

    @Test
    public void webViewLoadsTheServersPage() {
        tap(R.id.web_view);
        WebViewActivity web = startNext(main, WebViewActivity.class);
        // The loaded page is exactly the server URL the login used, which the web screen reads
        // from the url preference.
        assertEquals(server.url(), shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void supportOpensItsLink() {
        tap(R.id.pro_version);
        // This item starts a view intent rather than a screen; its data string must match exactly,
        // with spaces percent-encoded as %20.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://wa.me/15550100000?text=Ola,%20estou%20precisando%20de%20suporte%20para%20sistema",
                intent.getDataString());
    }
}
