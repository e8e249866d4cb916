/*
 * Checks the actions offered for a selected device, from the map's bottom sheet and from the
 * device details screen, against a test tracking server. Positions are fed through report under a
 * device's unique id, and a marker click selects the device. Each test then follows the chosen
 * action to the started screen, intent, dialog or stored command. The details test also pins the
 * local clock to noon so that the stop time stays inside today, and checks that the five-second
 * refresh ends with the screen.
 */
package com.privalio.gpstracking;

import static android.os.Looper.getMainLooper;
import static com.privalio.gpstracking.MapTest.click;
import static com.privalio.gpstracking.MapTest.map;
import static com.privalio.gpstracking.MapTest.open;
import static com.privalio.gpstracking.TestSupport.answered;
import static com.privalio.gpstracking.TestSupport.login;
import static com.privalio.gpstracking.TestSupport.report;
import static com.privalio.gpstracking.TestSupport.settle;
import static com.privalio.gpstracking.TestSupport.startNext;
import static com.privalio.gpstracking.TestSupport.startServer;
import static com.privalio.gpstracking.TestSupport.texts;
import static com.privalio.gpstracking.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.privalio.gpstracking.Fragment.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

import stubserver.TrackingServer;

/** The selected device's actions: info, street view, directions and commands. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {

    /**
     * Captured when the test object is built, before any test changes the JVM-wide default, and
     * restored in tearDown.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        settle();
        server.shutdown();
    }

    /** Logs in with one positioned car and taps its marker. */
    private MapFragment select() throws Exception {
        // Speed 0 under unique id 100001, which the details test shows as Carro 1; with a single
        // device, the marker at index 0 is this car.
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "0");
        MapFragment fragment = open(server, 1);
        GoogleMap map = map(fragment);
        map.clickMarker(map.getMarkers().get(0));
        return fragment;
    }

    /** Picks the command type at index in the open send-command dialog and sends it. */
    private static void send(Activity activity, int index) {
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag");
        Spinner types = dialog.getView().findViewById(R.id.command_type);
        // Command types load asynchronously, so the spinner is polled until all three are in;
        // index 0 is engineStop, which makes index 1 engineResume and index 2 positionSingle, as
        // the last test checks on the server.
        waitFor("the command types", () -> types.getCount() == 3);
        assertEquals("engineStop", types.getItemAtPosition(0));
        types.setSelection(index);
        dialog.getView().findViewById(R.id.send).performClick();
        // The test waits for the dialog to leave the fragment manager before it checks the sent
        // toast.
        waitFor("the dialog to close", () -> activity.getFragmentManager().findFragmentByTag("sendDeviceCommand_tag") == null);
        assertEquals(activity.getString(R.string.command_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoButtonOpensTheDeviceDetailsRefreshedEveryFiveSeconds() throws Exception {
        // today, for the stop time, is the local day: make it noon now, whatever the hour, in whole
        // seconds so that the shown time parses back exactly
        TimeZone.setDefault(new SimpleTimeZone((int) (43200 - System.currentTimeMillis() / 1000 % 86400) * 1000, "noon"));
        // Worked example: at 03:00 UTC the offset is 43200 - 10800 = 32400 s, a +9 h zone whose
        // clock reads 12:00; the offset always lies between about -12 h and +12 h.
        long now = System.currentTimeMillis() / 1000;
        // two stops today, of 30 min each
        for (long[] step : new long[][] {{5430, 0}, {3630, 0}, {3600, 20}, {1830, 0}}) {
            // Stopped from now-5430 to now-3630 (1800 s), moving at now-3600, then stopped again
            // from now-1830 up to the now-30 report below (1800 s); the 3600 s total shows as 1 Hr
            // 0 Min, and noon keeps all of it within today.
            report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", String.valueOf(step[1]), "timestamp", String.valueOf(now - step[0]));
        }
        MapFragment fragment = open(server, 1);
        click(fragment, R.id.device_info);
        // With nothing selected, the info button only shows the please-select dialog, which is
        // dismissed before the car is selected.
        assertEquals(fragment.getString(R.string.please_select_device),
                MapTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        ShadowDialog.getLatestDialog().dismiss();

        // This latest report fills the details: bearing 100 is expected as E, totalDistance
        // 12345.6 as 12.35 km, and the address and ignition are shown as well.
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "0", "timestamp", String.valueOf(now - 30),
                "bearing", "100", "address", "Rua A, 1", "totalDistance", "12345.6", "ignition", "true");
        map(fragment).clickMarker(map(fragment).getMarkers().get(0));
        click(fragment, R.id.device_info);
        DevicesInfoActivity info = startNext(fragment.requireActivity(), DevicesInfoActivity.class);
        waitFor("the details", () -> text(info, R.id.txtLat).length() > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5)); // the stops answer may come after the first display
        waitFor("the stop time", () -> text(info, R.id.stopDuration).equals("1 Hr 0 Min"));

        assertEquals(List.of("Carro 1", "GT06", "online", "+5511990000001", "12.35 km", "-23.50000", "-46.60000", "E", "Rua A, 1"),
                List.of(R.id.deviceName, R.id.txtDeviceModel, R.id.txtDeviceStatus, R.id.txtSimNumber, R.id.txtOdometer,
                        R.id.txtLat, R.id.txtLng, R.id.txtDirection, R.id.txtAddress).stream().map(id -> text(info, id)).collect(Collectors.toList()));
        // The shown time is parsed in the noon zone with a 12-hour pattern. It must lie between
        // the start of the test's current second and now, so it reflects when the report arrived
        // rather than the fix timestamp, which is 30 s earlier.
        long shown = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a").parse(text(info, R.id.txtLastUpdate)).getTime();
        assertTrue(shown >= now * 1000 && shown <= System.currentTimeMillis());
        // Only the extra attributes, totalDistance and ignition, appear as name, separator and
        // value runs, in this order.
        assertEquals(List.of("TotalDistance", "  : ", "12.35 km", "Ignition", "  : ", "true"), texts(info.findViewById(R.id.deviceAttr)));

        report(server, "100001", "lat", "-23.6", "lon", "-46.6", "speed", "0");
        // an older refresh may answer after a newer one: move on one refresh period each round
        waitFor("the new position", () -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            return text(info, R.id.txtLat).equals("-23.60000");
        });

        // once the screen is gone, so are its refreshes
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(info);
        report(server, "100001", "lat", "-23.7", "lon", "-46.6", "speed", "0");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        answered();
        // A refresh period after the screen was destroyed and a newer position was reported, the
        // latitude still reads -23.60000, so no refresh ran.
        assertEquals("-23.60000", text(info, R.id.txtLat));
    }

    @Test
    public void aDeviceWithNoFixYetOrNoCategoryShowsInTheDetailsTheMapAndTracking() throws Exception {
        MainActivity main = login(server, "viewer@example.com", "viewer");
        // The details screen is built directly with the id as a string extra, for device 3, which
        // has not reported a position yet.
        DevicesInfoActivity info = Robolectric.buildActivity(DevicesInfoActivity.class, new Intent().putExtra("deviceId", "3")).setup().get();
        waitFor("the details", () -> text(info, R.id.txtDeviceStatus).equals("unknown"));
        assertEquals("", text(info, R.id.txtLastUpdate));

        // Its first report, under unique id 100003, must then put it on the viewer's map and on
        // the tracking screen built for it.
        report(server, "100003", "lat", "-23.5", "lon", "-46.6", "speed", "0");
        GoogleMap map = map((MapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content));
        waitFor("its marker", () -> map.getMarkers().size() == 1);
        TrackDeviceActivity track = Robolectric.buildActivity(TrackDeviceActivity.class, new Intent().putExtra("deviceId", "3")).setup().get();
        GoogleMap trackMap = TestSupport.map(track.getSupportFragmentManager(), R.id.mapView1);
        waitFor("its marker on the tracking screen", () -> trackMap.getMarkers().size() == 1);
    }

    private static String text(Activity activity, int id) {
        return MapTest.text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void streetViewAndDirectionsGoToTheDevicesCoordinates() throws Exception {
        MapFragment fragment = select();
        click(fragment, R.id.street_view);
        StreetViewActivity street = startNext(fragment.requireActivity(), StreetViewActivity.class);
        Uri panorama = Uri.parse(shadowOf((WebView) street.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("pano", panorama.getQueryParameter("map_action"));
        assertEquals("-23.5,-46.6", panorama.getQueryParameter("viewpoint"));

        click(fragment, R.id.direction);
        Intent directions = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions go out as a view intent to the maps directions endpoint, with the
        // destination's comma encoded as %2C.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-23.5%2C-46.6", directions.getDataString());
    }

    @Test
    public void commandsAreSentFromTheMapAndFromTheDeviceInfo() throws Exception {
        MapFragment fragment = select();
        click(fragment, R.id.send_command);
        send(fragment.requireActivity(), 1);

        click(fragment, R.id.device_info);
        DevicesInfoActivity info = startNext(fragment.requireActivity(), DevicesInfoActivity.class);
        info.findViewById(R.id.send_command).performClick();
        send(info, 2);
        // The server records both commands for device 1 in sending order: index 1 from the map,
        // then index 2 from the details screen.
        assertEquals(List.of("engineResume", "positionSingle"),
                server.commands(1).stream().map(c -> c.get("type")).collect(Collectors.toList()));
    }
}
