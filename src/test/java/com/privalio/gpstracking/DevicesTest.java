/*
 * Covers the device list and the tracking screen against a test tracking server, with location
 * permission granted up front. openList logs in as admin and opens the list from the map menu.
 * rows forces a layout so the RecyclerView has child views to read, and icons turns each image's
 * drawable back into its resource name. Tests check the row texts and icons derived from the
 * reported positions, the name search, handing a picked device back to the map, and the tracking
 * screen's buttons and polling.
 */
package com.privalio.gpstracking;

import static com.privalio.gpstracking.TestSupport.login;
import static com.privalio.gpstracking.TestSupport.map;
import static com.privalio.gpstracking.TestSupport.report;
import static com.privalio.gpstracking.TestSupport.settle;
import static com.privalio.gpstracking.TestSupport.startNext;
import static com.privalio.gpstracking.TestSupport.startServer;
import static com.privalio.gpstracking.TestSupport.texts;
import static com.privalio.gpstracking.TestSupport.type;
import static com.privalio.gpstracking.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.privalio.gpstracking.Fragment.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private TrackingServer server;
    private MainActivity main;
    /**
     * Held in a field so that tearDown can stop the tracking activity even when a test fails
     * halfway.
     */
    private ActivityController<TrackDeviceActivity> tracking;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // no permission request: the map's own start opens nothing but what the user taps
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        // Only the tracking test sets it; the others leave it null.
        if (tracking != null) {
            tracking.pause().stop().destroy(); // stops its polling timer
        }
        settle();
        server.shutdown();
    }

    /**
     * Logs in as admin and opens the device list from the map's menu, once it shows rows.
     */
    private DevicesActivity openList(int rows) {
        main = login(server, "admin@example.com", "admin");
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_devices, 0);
        DevicesActivity list = startNext(main, DevicesActivity.class);
        // Rows come from the server asynchronously, so the list is polled until it shows the
        // expected count.
        waitFor(rows + " rows", () -> rows(list).size() == rows);
        return list;
    }

    private static List<View> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.devices_list);
        // A measure and layout pass at 1080 by 1920 makes the RecyclerView bind its visible rows;
        // only attached children are read, so every row a test expects must fit in that area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * The drawables' names of the image views with these ids under root.
     */
    private static List<String> icons(View root, int... ids) {
        List<String> names = new ArrayList<>();
        for (int id : ids) {
            // Robolectric's shadow remembers which resource each drawable was created from, and
            // that id is turned back into an entry name such as ic_online.
            int res = shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
            names.add(root.getResources().getResourceEntryName(res));
        }
        return names;
    }

    /**
     * Order matters: status, ignition, blocked, motion and battery, matching the expected lists
     * below.
     */
    private static final int[] ROW_ICONS = {R.id.statusImage, R.id.imgIgnitionStatus, R.id.imgBlockedStatus,
            R.id.imgMotionStatus, R.id.imgBatteryStatus};

    @Test
    public void listShowsEachDeviceAndSearchFiltersByName() throws Exception {
        server.seed();
        // Speed 20 knots times 1.852 is 37.04 km/h, shown as Em movimento 37.0 KM/H; battery 77
        // with charge true gives 77% and the charging-full icon.
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "20", "ignition", "true", "battery", "77",
                "charge", "true", "address", "Rua A, 1");
        DevicesActivity list = openList(2);

        View car = rows(list).get(0);
        assertEquals(Arrays.asList("Carro 1", "Em movimento 37.0 KM/H", "Rua A, 1", "77%"), texts(car));
        assertEquals(Arrays.asList("ic_online", "ic_ignition_on_24", "ic_blocked_off", "ic_movimento_off",
                "ic_battery_charging_full_24"), icons(car, ROW_ICONS));
        View truck = rows(list).get(1);
        List<String> truckTexts = texts(truck);
        assertEquals("Caminhão 1", truckTexts.get(0));
        // The seconds part changes with the run's timing, so it is matched as any digits.
        assertTrue(truckTexts.get(1), truckTexts.get(1).matches("Offline 1 Hr 20 Min \\d+ Seg "));
        assertEquals(Arrays.asList("Av. Brigadeiro Faria Lima, 3000 - São Paulo", "0%"), truckTexts.subList(2, 4));
        assertEquals(Arrays.asList("ic_offline", "ic_ignition_off_24", "ic_blocked_off", "ic_movimento_off",
                "ic_battery_not_charge"), icons(truck, ROW_ICONS));

        // The search ignores case, including the accented letter: CAMINHÃO finds Caminhão 1, xyz
        // finds nothing, and an empty search brings back both rows.
        type(list, R.id.search, "CAMINHÃO");
        assertEquals(1, rows(list).size());
        assertEquals("Caminhão 1", texts(rows(list).get(0)).get(0));
        type(list, R.id.search, "xyz");
        assertEquals(0, rows(list).size());
        type(list, R.id.search, "");
        assertEquals(2, rows(list).size());
    }

    @Test
    public void rowStatusFollowsTheFixAgeAndTheAttributes() throws Exception {
        // online (reported just now) and moving, but fixed 1 day 2 h 1 min ago: static, text and icon
        long fix = System.currentTimeMillis() / 1000 - (26 * 60 + 1) * 60;
        // 26 * 60 + 1 minutes is 1561 min, or 93660 s back, which is 1 day 2 h 1 min and prints as
        // Parado 1 Dias 2 Hr 1 Min; motion true still gives the static status because the fix is
        // that old.
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "20", "timestamp", String.valueOf(fix),
                "blocked", "true", "motion", "true", "charge", "false");
        // the truck never reported, so it is not listed
        View car = rows(openList(1)).get(0);

        List<String> texts = texts(car);
        // There are three texts, name, status and battery, because the row drops the address line
        // when no address was reported.
        assertEquals(3, texts.size()); // no address line
        assertTrue(texts.get(1), texts.get(1).matches("Parado 1 Dias 2 Hr 1 Min \\d+ Seg "));
        assertEquals("0%", texts.get(2));
        // A missing ignition key reads as ignition off, blocked true and motion true turn those
        // icons on, and charge false gives the plain charge icon.
        assertEquals(Arrays.asList("ic_static", "ic_ignition_off_24", "ic_blocked_on", "ic_movimento_on",
                "ic_battery_charge"), icons(car, ROW_ICONS));
    }

    @Test
    public void pickingAFoundDeviceFocusesItOnTheMap() throws Exception {
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "0");
        report(server, "100002", "lat", "-23.6", "lon", "-46.7", "speed", "0", "address", "Rua B, 2");
        DevicesActivity list = openList(2);
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.content);
        GoogleMap map = map(fragment.getChildFragmentManager(), R.id.map);
        // Both markers must be on the map before the pick, so that the camera move can be checked
        // against one of them.
        waitFor("two markers", () -> map.getMarkers().size() == 2);

        type(list, R.id.search, "caminhão");
        // Clicking the filtered row finishes the list with RESULT_SUCCESS and device id 2 as a
        // long extra, which is the map's side of the handshake.
        rows(list).get(0).performClick();
        assertTrue(list.isFinishing());
        assertEquals(MapFragment.RESULT_SUCCESS, shadowOf(list).getResultCode());
        assertEquals(2L, shadowOf(list).getResultIntent().getLongExtra("deviceId", 0));

        // The list's result is handed to the map screen explicitly, as if the list had returned.
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        View sheet = fragment.getView().findViewById(R.id.bottom_sheet);
        waitFor("the sheet open", () -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(new LatLng(-23.6, -46.7), map.getCameraPosition().target);
        // The map centres on the picked truck at zoom 18 and opens the bottom sheet with its name
        // and address.
        assertEquals(18, map.getCameraPosition().zoom, 0);
        assertEquals("Caminhão 1", texts(sheet).get(0));
        assertTrue(texts(sheet).contains("Rua B, 2"));
    }

    @Test
    public void trackingADeviceFollowsItsNewPositions() throws Exception {
        // fast, but its fix is 90 s old: static
        report(server, "100002", "lat", "-23.6", "lon", "-46.7", "speed", "30", "address", "Rua B, 2",
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000 - 90));
        // Only the truck has reported, so the list holds one row.
        DevicesActivity list = openList(1);
        // A long click starts tracking instead of returning a result, and the device id travels as
        // the string 2.
        rows(list).get(0).performLongClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("2", intent.getStringExtra("deviceId"));
        // Only onCreate runs at first, so the buttons below are pressed before the map or any
        // position exists.
        tracking = Robolectric.buildActivity(TrackDeviceActivity.class, intent).create();
        TrackDeviceActivity track = tracking.get();
        // before the map and the first fix come, street view and directions wait, and traffic is kept for the map
        track.findViewById(R.id.street_view).performClick();
        track.findViewById(R.id.direction).performClick();
        track.findViewById(R.id.layer_traffic).performClick();
        // Neither street view nor directions starts anything yet.
        assertNull(shadowOf(track).getNextStartedActivity());
        tracking.start().postCreate(null).resume().visible();
        GoogleMap map = map(track.getSupportFragmentManager(), R.id.mapView1);
        View panel = track.findViewById(R.id.device_name).getRootView();
        waitFor("the panel", () -> texts(panel).contains("Rua B, 2"));
        assertTrue(texts(panel).toString(), texts(panel).contains("Caminhão 1"));
        // Speed 30 with a fix 90 s old reads as Parado 1min, the static status, not moving.
        assertTrue(texts(panel).toString(), texts(panel).stream().anyMatch(text -> text.startsWith("Parado 1min ")));
        assertEquals(new LatLng(-23.6, -46.7), map.getMarkers().get(0).getPosition());

        track.findViewById(R.id.device_info).performClick();
        Intent info = shadowOf(track).getNextStartedActivity();
        assertEquals(DevicesInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("2", info.getStringExtra("deviceId"));
        track.findViewById(R.id.street_view).performClick();
        Intent street = shadowOf(track).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        // Street view gets the coordinates as latitude and longitude string extras, the form
        // StreetViewActivity reads.
        assertEquals(Arrays.asList("-23.6", "-46.7"), Arrays.asList(street.getStringExtra("latitude"), street.getStringExtra("longitude")));
        track.findViewById(R.id.direction).performClick();
        Intent directions = shadowOf(track).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("-23.6,-46.7", directions.getData().getQueryParameter("destination"));
        track.findViewById(R.id.sendCommand).performClick();
        // These three open the command dialog and the report settings dialog and switch the map to
        // hybrid; the traffic layer pressed before the map existed is on now.
        track.findViewById(R.id.tgl_report).performClick();
        track.findViewById(R.id.map_layer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(track.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag") != null);
        assertTrue(track.getFragmentManager().findFragmentByTag("Report_Configure") != null);
        assertTrue(map.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        // a position reported now shows after the next poll (every 10 s)
        report(server, "100002", "lat", "-23.4", "lon", "-46.5", "speed", "30", "battery", "50", "address", "Rua C, 3");
        // Speed 30 knots is 55.56 km/h, shown as 55.6 km/h, and battery 50 is shown as 50%.
        waitFor("the next poll", () -> texts(panel).contains("Rua C, 3"));
        assertTrue(texts(panel).containsAll(Arrays.asList("Em movimento 55.6 km/h", "50%")));
        // the user steps away (polling stops) and comes back: polling starts again
        tracking.pause();
        // This position is reported while the screen is paused, so only a poll after resume can
        // show it.
        report(server, "100002", "lat", "-23.3", "lon", "-46.4", "speed", "0", "address", "Rua D, 4");
        tracking.resume();
        waitFor("a poll after coming back", () -> texts(panel).contains("Rua D, 4"));
        // One more second of looper time lets the marker move to the new position after the panel
        // updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(new LatLng(-23.3, -46.4), map.getMarkers().get(0).getPosition());
    }
}
