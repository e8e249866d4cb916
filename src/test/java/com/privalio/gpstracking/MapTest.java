/*
 * Robolectric tests of the live map: markers per device with icons for category and state, the
 * bottom sheet showing the selected device, the map buttons, the connection-lost dialog, the ads,
 * and the marker animation. Each test starts a fresh stub server and sends it fixes through the
 * report helper. It then logs in through open, which waits until the map holds the expected number
 * of markers. The helpers below find markers by title, check icons by the drawable name
 * Robolectric records on each bitmap, and read texts and icons from the sheet.
 */
package com.privalio.gpstracking;

import static android.os.Looper.getMainLooper;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_HIDDEN;
import static com.privalio.gpstracking.TestSupport.login;
import static com.privalio.gpstracking.TestSupport.report;
import static com.privalio.gpstracking.TestSupport.settle;
import static com.privalio.gpstracking.TestSupport.startServer;
import static com.privalio.gpstracking.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.privalio.gpstracking.Fragment.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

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

    /** Logs in as admin and waits for the map to show the given number of markers. */
    static MapFragment open(TrackingServer server, int markers) {
        MainActivity activity = login(server, "admin@example.com", "admin");
        MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        GoogleMap map = map(fragment);
        waitFor(markers + " markers", () -> map.getMarkers().size() == markers);
        return fragment;
    }

    static GoogleMap map(MapFragment fragment) {
        return TestSupport.map(fragment.getChildFragmentManager(), R.id.map);
    }

    static Marker marker(GoogleMap map, String name) {
        // Picks the first marker with that exact title; if none has it, the get call throws and
        // the test fails.
        return map.getMarkers().stream().filter(m -> name.equals(m.getTitle())).findFirst().get();
    }

    static void click(MapFragment fragment, int id) {
        fragment.requireView().findViewById(id).performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void assertIcon(String drawable, Marker marker) {
        // Robolectric describes each shadow bitmap by the resource it was loaded from. The
        // trailing space in the match keeps a name such as "marker_car" from also matching
        // "marker_car_static".
        String description = shadowOf(marker.getIcon().getBitmap()).getDescription();
        assertTrue(description, description.contains("drawable/" + drawable + " "));
    }

    /** The status, ignition, blocked, motion and battery icons of the bottom sheet. */
    private static int[] icons(View sheet) {
        int[] ids = {R.id.status_image, R.id.imgIgnitionStatus, R.id.imgBlockedStatus, R.id.imgMotionStatus, R.id.imgBatteryStatus};
        // The array is reused in place: each view id is replaced by the resource id its current
        // drawable was created from, so the result can be compared with R.drawable values.
        for (int i = 0; i < ids.length; i++) {
            ids[i] = shadowOf(((ImageView) sheet.findViewById(ids[i])).getDrawable()).getCreatedFromResId();
        }
        return ids;
    }

    private static View sheet(MapFragment fragment) {
        return fragment.requireView().findViewById(R.id.bottom_sheet);
    }

    private static void waitForSheet(MapFragment fragment, int state) {
        // The sheet animates between states on the main looper, so its state is polled rather than
        // read once.
        waitFor("sheet state " + state, () -> BottomSheetBehavior.from(sheet(fragment)).getState() == state);
    }

    @Test
    public void devicesAppearWithTheIconOfTheirCategoryAndStateAndFollowNewPositions() throws Exception {
        // With seed alone there are no fresh fixes, so both markers start in a stopped or offline
        // state.
        server.seed(); // the car stopped 3 min ago (online), the truck's last fix is 80 min old (offline)
        GoogleMap map = map(open(server, 2));
        Marker car = marker(map, "Carro 1");
        assertIcon("marker_car_static", car);
        assertIcon("marker_truck_offline", marker(map, "Caminhão 1"));

        // A new fix at 40 knots both moves the car and turns its icon from static to online; no
        // new marker is added for it, so the count stays at two.
        report(server, "100001", "lat", "-23.4", "lon", "-46.5", "speed", "40");
        // The position is compared within 1e-6 degrees, since the latitude is held as a double.
        waitFor("the car to move", () -> Math.abs(car.getPosition().latitude + 23.4) < 1e-6);
        assertIcon("marker_car_online", car);
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void tappingAMarkerShowsTheDeviceInTheSheetAndTappingTheMapHidesIt() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Every attribute the sheet shows is set, with the timestamp taken as now so the device
        // counts as online and moving.
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "40", "timestamp", String.valueOf(now),
                "address", "Rua A, 1", "ignition", "true", "blocked", "true", "motion", "true", "battery", "77", "charge", "true");
        MapFragment fragment = open(server, 1);
        GoogleMap map = map(fragment);
        map.clickMarker(map.getMarkers().get(0));
        waitForSheet(fragment, STATE_EXPANDED);

        View sheet = sheet(fragment);
        assertEquals("Carro 1", text(sheet, R.id.device_name));
        // The speed is in knots: 40 × 1.852 = 74.08, shown as 74.1 km/h.
        assertEquals(fragment.getString(R.string.moving) + " 74.1 km/h", text(sheet, R.id.status));
        assertArrayEquals(new int[] {R.drawable.ic_online, R.drawable.ic_ignition_on_24, R.drawable.ic_blocked_on,
                R.drawable.ic_movimento_on, R.drawable.ic_battery_charging_full_24}, icons(sheet));
        assertEquals("77%", text(sheet, R.id.txtBatteryPercent));
        assertEquals("Rua A, 1", text(sheet, R.id.address));
        // The sheet prints the fix time as a 12-hour clock with AM/PM, built here from the same
        // epoch seconds that were sent.
        assertEquals(fragment.getString(R.string.last_update) + " : "
                + new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a").format(new Date(now * 1000)), text(sheet, R.id.last_update));
        // the selected device's next fix shows in the sheet as it comes
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "40", "address", "Rua B, 2");
        waitFor("the new fix in the sheet", () -> text(sheet, R.id.address).equals("Rua B, 2"));

        map.clickMap(new LatLng(0, 0));
        waitForSheet(fragment, STATE_HIDDEN);
    }

    @Test
    public void sheetTellsStaticAndOfflineDevicesAndTheChargeStates() throws Exception {
        server.seed(); // the truck: offline, no charge or battery attribute
        long now = System.currentTimeMillis() / 1000;
        // fast, but its fix is 90 s old: static, like any online device whose fix is over a minute old
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "40", "timestamp", String.valueOf(now - 90), "charge", "false");
        MapFragment fragment = open(server, 2);
        GoogleMap map = map(fragment);
        View sheet = sheet(fragment);

        map.clickMarker(marker(map, "Carro 1"));
        // The icon stays static even though the car reports 40 knots, because the fix is too old
        // to count as moving.
        assertIcon("marker_car_static", marker(map, "Carro 1"));
        assertTrue(text(sheet, R.id.status), text(sheet, R.id.status).startsWith(fragment.getString(R.string.static_txt) + " 1 Min "));
        assertArrayEquals(new int[] {R.drawable.ic_static, R.drawable.ic_ignition_off_24, R.drawable.ic_blocked_off,
                R.drawable.ic_movimento_off, R.drawable.ic_battery_charge}, icons(sheet));
        // This fix carries no address, so the address line is hidden rather than shown empty.
        assertFalse(sheet.findViewById(R.id.address).isShown());

        map.clickMarker(marker(map, "Caminhão 1"));
        // The truck's fix is 80 minutes old, i.e. 1 Hr 20 Min. The seconds depend on how long the
        // test has run, so they are set to 0 before comparing.
        assertEquals(fragment.getString(R.string.offline) + " 1 Hr 20 Min 0 Seg ", text(sheet, R.id.status).replaceAll("Min \\d+ Seg", "Min 0 Seg"));
        assertEquals(R.drawable.ic_battery_not_charge, icons(sheet)[4]);
        // The truck has no battery attribute, so the sheet shows 0% and the not-charging icon.
        assertEquals("0%", text(sheet, R.id.txtBatteryPercent));
        assertEquals("Av. Brigadeiro Faria Lima, 3000 - São Paulo", text(sheet, R.id.address));
    }

    @Test
    public void resetShowsAllDevicesAndTogglesSwitchTrafficAndMapType() throws Exception {
        MapFragment fragment = open(server, 0);
        GoogleMap map = map(fragment);
        click(fragment, R.id.reset_map);
        // With no devices on the map, reset only shows a toast and has nothing to fit.
        assertEquals(fragment.getString(R.string.device_not_attached), ShadowToast.getTextOfLatestToast());

        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "0");
        report(server, "100002", "lat", "-23.7", "lon", "-46.8", "speed", "0");
        waitFor("two markers", () -> map.getMarkers().size() == 2);
        map.clickMarker(map.getMarkers().get(0));
        waitForSheet(fragment, STATE_EXPANDED);
        click(fragment, R.id.reset_map);
        assertEquals(fragment.getString(R.string.showing_all_device), ShadowToast.getTextOfLatestToast());
        // The expected target is the centre of the bounds around both fixes, (-23.6, -46.7), which
        // is where reset must move the camera.
        LatLng center = new LatLngBounds.Builder().include(new LatLng(-23.5, -46.6)).include(new LatLng(-23.7, -46.8)).build().getCenter();
        waitFor("the camera on all devices", () -> center.equals(map.getCameraPosition().target));
        // Reset also closes the sheet that the marker tap opened.
        waitForSheet(fragment, STATE_HIDDEN);

        // Each layer button flips its setting, so two taps of each return it to its start.
        click(fragment, R.id.layer_traffic);
        assertTrue(map.isTrafficEnabled());
        assertEquals("Tráfego habilitado", ShadowToast.getTextOfLatestToast());
        click(fragment, R.id.layer_traffic);
        assertFalse(map.isTrafficEnabled());
        click(fragment, R.id.map_layer);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        click(fragment, R.id.map_layer);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void lostConnectionOffersRetryWhichReconnectsOnceTheServerIsBack() throws Exception {
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "0");
        MapFragment fragment = open(server, 1);
        Marker car = map(fragment).getMarkers().get(0);
        // The port is kept so the server can come back at the same address the app logged in to.
        int port = server.port();
        // Dialogs are counted before the shutdown, so only a dialog shown after it counts as the
        // retry prompt.
        int shown = ShadowDialog.getShownDialogs().size();
        server.shutdown();
        waitFor("the retry dialog", () -> ShadowDialog.getShownDialogs().size() > shown);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(fragment.getString(R.string.connection_lost), text(dialog.getWindow().getDecorView(), R.id.alertTitle));

        // The server is up again before retry is tapped, so the reconnect can succeed. Then a new
        // fix must reach the same marker object through the new connection.
        server.start(port);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        report(server, "100001", "lat", "-23.4", "lon", "-46.5", "speed", "0");
        waitFor("the car to move", () -> Math.abs(car.getPosition().latitude + 23.4) < 1e-6);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bannerIsPlacedAndTheInterstitialEndsInNoFill() {
        MapFragment fragment = open(server, 0);
        assertTrue(((ViewGroup) fragment.requireView().findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);
        // In tests the ad network has nothing to serve, so the interstitial's load ends in the
        // logged "No fill" failure.
        waitFor("the interstitial's answer", () -> ShadowLog.getLogsForTag("Ad").stream()
                .anyMatch(log -> log.msg.equals("Interstitial ad failed to load: No fill")));
    }

    @Test
    public void markerTurnsTheShorterWayAndCrossesThe180thMeridian() {
        // With the choreographer paused, animation frames advance only as the looper's clock is
        // moved, so the test can stop the marker partway.
        ShadowChoreographer.setPaused(true); // frames only as the clock advances
        // The marker needs no map here; it starts at longitude 170 pointing 350°, and the
        // animation ends at (10, -170) with the rotation at 10°.
        Marker marker = new Marker(null, new MarkerOptions().position(new LatLng(0, 170)).rotation(350));
        MapFragment.animateMarker(new LatLng(10, -170), marker, 10);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); // the first frame
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Partway through, the latitude is about halfway, near 5 with 1.1 of slack, between 0 and
        // 10.
        assertEquals(5, marker.getPosition().latitude, 1.1);
        // The shorter way from 170 to -170 is 20° across the 180th meridian, so midway the
        // longitude is near ±180, not near 0, which is where the 340° way through the prime
        // meridian would pass.
        assertTrue(marker.getPosition().toString(), Math.abs(marker.getPosition().longitude) > 177.9); // not back over 0
        // The expression maps the rotation into the range from -180 to 180. Turning from 350 to 10
        // through north passes 0, so midway it is within 11° of 0 instead of near 180.
        assertEquals(0, (marker.getRotation() + 180) % 360 - 180, 11); // through north, not south

        // One more second of looper time runs the animation to its end, where position and
        // rotation equal the targets exactly.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new LatLng(10, -170), marker.getPosition());
        assertEquals(10, marker.getRotation(), 1e-3);
    }
}
