/*
 * Robolectric tests of the report flow against the stub tracking server. drive sends a fixed day
 * of fixes for the car, and each test then opens a screen in one of two ways: through the map's
 * report menu and the setup dialog, or by building the activity straight from an intent. On the
 * setup dialog, configure picks a period and a report type, and the next activity's intent is
 * checked for device and UTC range. From the trip and stop reports, taps lead to the route
 * playback screen (DrawTrip) and the stop position screen. Those screens are checked through the
 * map's polylines and markers, which are told apart by the drawable name of their icons. All
 * expected times assume the default zone set in setUp.
 */
package com.privalio.gpstracking;

import static android.os.Looper.getMainLooper;
import static com.privalio.gpstracking.TestSupport.answered;
import static com.privalio.gpstracking.TestSupport.login;
import static com.privalio.gpstracking.TestSupport.report;
import static com.privalio.gpstracking.TestSupport.settle;
import static com.privalio.gpstracking.TestSupport.startNext;
import static com.privalio.gpstracking.TestSupport.startServer;
import static com.privalio.gpstracking.TestSupport.texts;
import static com.privalio.gpstracking.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import stubserver.TrackingServer;

/**
 * Report setup, trip and stop reports, route playback and stop position, in São Paulo (UTC-3), so
 * each local day runs from 03:00Z to 03:00Z.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Set as the JVM default in setUp, so the app formats and computes local days in the zone the
     * expected strings use.
     */
    private static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    /**
     * Holds the zone the JVM had before the test, so tearDown can restore it for later test
     * classes.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        settle();
        server.shutdown();
        TimeZone.setDefault(zone);
    }

    /** The UTC start of the local day days after today. */
    private static String day(int days) {
        // Local midnight at UTC-3 is 03:00Z. For example, day(0) to day(1) covers all of today as
        // a UTC range, in the same form the report intents carry.
        return LocalDate.now(ZONE).plusDays(days) + "T03:00:00Z";
    }

    /**
     * A drive of the car on the local day days after today: stopped 10:00-10:10, driving to 10:40
     * (20 then 40 knots, an alarm at 10:30), stopped again to 12:10; ignition on 10:10-12:10.
     */
    private void drive(int days) throws Exception {
        // Each row is minutes after 10:00 local, speed in knots, latitude and ignition. The last
        // row, at 130 minutes, is 12:10.
        String[][] steps = {{"0", "0", "-23.50", "false"}, {"10", "0", "-23.50", "true"}, {"20", "20", "-23.51", "true"},
                {"30", "40", "-23.52", "true"}, {"40", "0", "-23.53", "true"}, {"130", "0", "-23.53", "false"}};
        for (String[] s : steps) {
            long time = LocalDate.now(ZONE).plusDays(days).atTime(10, 0).atZone(ZONE).toEpochSecond() + 60 * Long.parseLong(s[0]);
            // The 10:30 fix sends an overspeed alarm in place of an address, so that fix alone has
            // no address; the playback info window later shows it as still loading.
            report(server, "100001", "timestamp", String.valueOf(time), "lat", s[2], "lon", "-46.6", "speed", s[1],
                    "ignition", s[3], s[0].equals("30") ? "alarm" : "address", s[0].equals("30") ? "overspeed" : "Rua " + s[0]);
        }
    }

    /** Logs in and taps the car's marker on the map. */
    private MainActivity selectCar() {
        MainActivity activity = login(server, "admin@example.com", "admin");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        GoogleMap map = TestSupport.map(fragment.getChildFragmentManager(), R.id.map);
        waitFor("the car", () -> map.getMarkers().size() == 1);
        map.clickMarker(map.getMarkers().get(0));
        return activity;
    }

    private static void menuReport(MainActivity activity) {
        // The main looper is drained before and after the menu action, so the toolbar menu exists
        // and the dialog or alert it opens has been shown.
        shadowOf(getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_report, 0);
        shadowOf(getMainLooper()).idle();
    }

    private static View setup(Activity host) {
        // The setup is a framework (android.app) fragment tagged Report_Configure; null means it
        // was not shown, as when no device is selected.
        android.app.Fragment dialog = host.getFragmentManager().findFragmentByTag("Report_Configure");
        return dialog == null ? null : dialog.getView();
    }

    /** Picks the period (a radio id, or 0 to keep today) and report type in the setup, taps OK. */
    private static void configure(Activity host, int period, int type) {
        View setup = setup(host);
        // Period 0 leaves the dialog's default, which is today, selected.
        if (period != 0) {
            setup.findViewById(period).performClick();
        }
        configure(setup, type);
    }

    private static void configure(View setup, int type) {
        ((Spinner) setup.findViewById(R.id.selectReport)).setSelection(type);
        shadowOf(getMainLooper()).idle();
        setup.findViewById(R.id.button1).performClick();
    }

    /** Taps a date or time button and sets the picker it opens; returns the alert's texts if refused. */
    private static List<String> pick(View button, int... value) {
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // DatePickerDialog takes months from 0, so the 1-based month passed in is lowered by one.
        if (dialog instanceof DatePickerDialog) {
            ((DatePickerDialog) dialog).updateDate(value[0], value[1] - 1, value[2]);
        } else if (dialog instanceof TimePickerDialog) {
            ((TimePickerDialog) dialog).updateTime(value[0], value[1]);
        } else {
            // Any other dialog means the button was refused with an alert, whose texts are
            // returned for the caller to check.
            return texts(dialog.getWindow().getDecorView());
        }
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return null;
    }

    /**
     * Starts the activity the previous one launched, then checks that its intent names device 1
     * and the expected UTC range.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type, String start, String end) {
        T next = startNext(from, type);
        Intent intent = next.getIntent();
        assertEquals("1", intent.getStringExtra("deviceId"));
        assertEquals(start, intent.getStringExtra("start"));
        assertEquals(end, intent.getStringExtra("end"));
        return next;
    }

    private static ListView list(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // The adapter is set only once the server has answered, so its presence marks the list as
        // loaded.
        waitFor("the list", () -> list.getAdapter() != null);
        return list;
    }

    private static List<String> row(ListView list, int position) {
        // Builds a fresh row view from the adapter, without a view to recycle, and returns its
        // texts in order.
        return texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void reportMenuNeedsASelectedDeviceThenOpensTodaysTripReport() throws Exception {
        drive(0);
        MainActivity activity = login(server, "admin@example.com", "admin");
        menuReport(activity);
        // Without a selected device, the menu shows an alert asking for one instead of the setup
        // dialog.
        assertNull(setup(activity));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Selecione o veículo"));

        activity = selectCar();
        menuReport(activity);
        assertEquals(List.of("Todas", "Yesterday", "Personalizado", "Viagens", "OK"), texts(setup(activity)));
        configure(activity, 0, 0);
        open(activity, ReportActivity.class, day(0), day(1));
    }

    @Test
    public void tripReportShowsTheSummaryAndTripsOfThePeriod() throws Exception {
        drive(0);
        drive(-1);
        login(server, "admin@example.com", "admin");
        // TrackDeviceActivity is built straight from an intent with the device id, as a second way
        // to reach the same setup dialog.
        TrackDeviceActivity track = Robolectric.buildActivity(TrackDeviceActivity.class,
                new Intent().putExtra("deviceId", "1")).setup().get();
        track.findViewById(R.id.tgl_report).performClick();
        shadowOf(getMainLooper()).idle();
        configure(track, 0, 0);
        ReportActivity report = open(track, ReportActivity.class, day(0), day(1));

        ListView trips = list(report, R.id.txtReportView);
        waitFor("the summary", () -> !shown(report, R.id.txtEngineHr).isEmpty());
        // Today's drive only: 10 knots on average, 40 at most, 3.3 km, the engine on for two hours.
        assertEquals(List.of("Carro 1", "Velocidade média", "18.52 Km/hr", "Velocidade máxima", "74.08 Km/hr",
                "Distância", "3 Km", "Duração", "2hr 0Min"), texts((View) report.findViewById(R.id.deviceName).getParent()));
        // Only the 10:10–10:40 drive counts as a trip; the stopped spans before and after it do
        // not, nor does yesterday's drive.
        assertEquals(1, trips.getAdapter().getCount());
        String today = LocalDate.now(ZONE).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // Trip average: 15 knots × 1.852 = 27.78 km/h; peak 40 × 1.852 = 74.08 km/h.
        assertEquals(List.of("De", today, "10:10 AM", "Rua 10", "Até", today, "10:40 AM", "Rua 40",
                "Duração : 0hr 30Min - Velocidade média : 27.78 Km/hr - Velocidade máxima : 74.08 Km/hr - Distância : 3 Km"),
                row(trips, 0));

        // leaving before the answers takes the loading dialog along
        ActivityController<ReportActivity> left = Robolectric.buildActivity(ReportActivity.class, report.getIntent()).create();
        Dialog loading = ShadowDialog.getLatestDialog();
        left.destroy();
        assertFalse(loading.isShowing());
    }

    /** Today's trip report, from the map's menu. */
    private ReportActivity tripReport() {
        MainActivity activity = selectCar();
        menuReport(activity);
        configure(activity, 0, 0);
        return startNext(activity, ReportActivity.class);
    }

    /** The playback screen for the car and range, reached after logging in. */
    private ActivityController<DrawTrip> playback(String start, String end) {
        login(server, "admin@example.com", "admin");
        Intent intent = new Intent().putExtra("device_Id", "1").putExtra("name", "Carro 1")
                .putExtra("startTimeMap", start).putExtra("endTimeMap", end);
        return Robolectric.buildActivity(DrawTrip.class, intent);
    }

    private static GoogleMap map(AppCompatActivity activity) {
        return TestSupport.map(activity.getSupportFragmentManager(), R.id.mapView1);
    }

    private static List<Marker> markers(GoogleMap map, String drawable) {
        List<Marker> found = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (shadowOf(marker.getIcon().getBitmap()).getDescription().contains("drawable/" + drawable + " ")) {
                found.add(marker);
            }
        }
        return found;
    }

    /** Taps the marker and returns the texts of its info window. */
    private static List<String> info(AppCompatActivity activity, GoogleMap map, Marker marker) {
        map.clickMarker(marker);
        return texts(activity.getSupportFragmentManager().findFragmentById(R.id.mapView1).getView());
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tripTapPlaysThatTripAndFullViewAddsStopsAndEvents() throws Exception {
        drive(0);
        ReportActivity report = tripReport();
        ListView trips = list(report, R.id.txtReportView);
        // the loading dialog stays until the summary, which gives the name, is shown
        waitFor("the summary", () -> !shown(report, R.id.txtEngineHr).isEmpty());
        trips.performItemClick(null, 0, 0);
        DrawTrip trip = startNext(report, DrawTrip.class);
        // The tapped trip's range is 10:10–10:40 local, i.e. 13:10Z–13:40Z at UTC-3.
        assertEquals(LocalDate.now(ZONE) + "T13:10:00Z", trip.startFrom);
        assertEquals(LocalDate.now(ZONE) + "T13:40:00Z", trip.endTo);
        GoogleMap map = map(trip);
        waitFor("the route", () -> map.getPolylines().size() == 1);
        // The route covers only the four fixes inside the trip, from the 10:10 fix to the 10:40
        // fix.
        assertEquals(List.of(new LatLng(-23.50, -46.6), new LatLng(-23.51, -46.6), new LatLng(-23.52, -46.6),
                new LatLng(-23.53, -46.6)), map.getPolylines().get(0).getPoints());
        assertEquals("Ponto de partida", markers(map, "start").get(0).getTitle());
        assertEquals(new LatLng(-23.53, -46.6), markers(map, "stop").get(0).getPosition());

        // Ten seconds of looper time is enough for playback of four points to reach the end, where
        // the navigation marker sits on the last fix.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(new LatLng(-23.53, -46.6), markers(map, "navigation").get(0).getPosition());
        String today = LocalDate.now(ZONE).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertEquals(List.of("Carro 1", "Velocidade: 0.0 km/h", "Rua 40", "Última atualização : " + today + " 10:40:00 AM"),
                texts((View) trip.findViewById(R.id.device_name).getParent()).subList(0, 4));

        report.findViewById(R.id.full_view).performClick();
        DrawTrip full = startNext(report, DrawTrip.class);
        GoogleMap fullMap = map(full);
        // The full view covers the whole day: all six fixes, plus stop and event markers.
        waitFor("stops and events", () -> markers(fullMap, "stop").size() == 3 && markers(fullMap, "event_marker").size() == 3);
        assertEquals(6, fullMap.getPolylines().get(0).getPoints().size());
        // The alarm marker is the one whose snippet names the alarm; its speed, 40 knots, is shown
        // as 74.1 km/h.
        Marker alarm = markers(fullMap, "event_marker").stream().filter(m -> m.getSnippet().contains("Alarme")).findFirst().get();
        assertEquals(List.of("Carro 1", "Evento: Alarme overspeed\nVelocidade: 74.1 km/h\nÚltima atualização: " + today
                + " 10:30:00 AM\nEndereço: Carregando…"), info(full, fullMap, alarm));
        // The stop found here is the one lasting 1hr 30Min, from 10:40 to 12:10, at Rua 40.
        Marker stop = markers(fullMap, "stop").stream().filter(m -> m.getSnippet() != null && m.getSnippet().contains("1hr")).findFirst().get();
        assertEquals(List.of("Carro 1", "Evento: Vehicle Stopped\nDuração: 1hr 30Min\nÚltima atualização: " + today
                + " 10:40:00 AM\nEndereço: Rua 40"), info(full, fullMap, stop));
    }

    @Test
    public void previousDayShowsYesterdaysRouteFromItsLocalMidnight() throws Exception {
        drive(-1);
        drive(0);
        // The range starts as today, and one of today's polylines must be shown before the day is
        // changed.
        DrawTrip trip = playback(day(0), day(1)).setup().get();
        GoogleMap map = map(trip);
        waitFor("today's route", () -> map.getPolylines().size() == 1);
        trip.findViewById(R.id.decrease).performClick();
        assertEquals(day(-1), trip.startFrom);
        assertEquals(day(0), trip.endTo);
        // play while the day's route is on its way
        trip.findViewById(R.id.play).performClick();
        trip.findViewById(R.id.play).performClick();
        waitFor("yesterday's route", () -> map.getPolylines().size() == 1);
        shadowOf(getMainLooper()).idle();
        String yesterday = LocalDate.now(ZONE).minusDays(1).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // The first fix of yesterday's drive is at 10:00, so that is the point the screen shows.
        assertEquals("Última atualização : " + yesterday + " 10:00:00 AM", shown(trip, R.id.last_update));

        // back a day and forth again at once: the day left (no data) has no say
        trip.findViewById(R.id.decrease).performClick();
        trip.findViewById(R.id.increase).performClick();
        // Waits until the server has answered the requests in flight, so a late answer would
        // already have had its effect.
        answered();
        assertFalse(trip.isFinishing());
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        assertEquals(1, map.getPolylines().size());
    }

    /** Runs the playback for ms (of the looper's clock) and returns the time of the point shown. */
    private static String playFor(Activity trip, long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        String shown = ((TextView) trip.findViewById(R.id.last_update)).getText().toString();
        // The last 11 characters are the time in the form "10:00:00 AM".
        return shown.substring(shown.length() - 11);
    }

    @Test
    public void playPauseSpeedAndSeekBarsDriveThePlayback() throws Exception {
        // Animations off, as on a test device: the marker's glide would keep the looper's clock going.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
        drive(0);
        // Only create runs, so the seek and play inputs below arrive before the screen is visible
        // and before the route has loaded.
        ActivityController<DrawTrip> controller = playback(day(0), day(1)).create();
        DrawTrip trip = controller.get();
        View play = trip.findViewById(R.id.play);
        SeekBar seek = trip.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        // a drag or play before the route comes waits for it
        drag.onStartTrackingTouch(seek);
        seek.setProgress(1);
        drag.onStopTrackingTouch(seek);
        play.performClick();
        play.performClick();
        controller.start().postCreate(null).resume().visible();
        GoogleMap map = map(trip);
        waitFor("the route", () -> map.getPolylines().size() == 1);
        play.performClick();
        assertEquals("10:00:00 AM", playFor(trip, 5000));
        play.performClick();
        // After the play taps the shown point moves on from the first fix, 10:00, to the second,
        // 10:10.
        assertEquals("10:10:00 AM", playFor(trip, 500));
        // Steps come every second, and every 100 ms at the fastest speed.
        ((SeekBar) trip.findViewById(R.id.speed_bar)).setProgress(9);
        assertEquals("10:20:00 AM", playFor(trip, 550));
        assertEquals("10:30:00 AM", playFor(trip, 100));

        drag.onStartTrackingTouch(seek);
        // Seek position 1 is the second fix, so the shown time goes back to 10:10.
        seek.setProgress(1);
        drag.onStopTrackingTouch(seek);
        assertEquals("10:10:00 AM", playFor(trip, 50));

        // Playback reaches the last point and stops there; play then starts over.
        assertEquals("12:10:00 PM", playFor(trip, 1000));
        assertEquals(new LatLng(-23.53, -46.6), markers(map, "navigation").get(0).getPosition());
        play.performClick();
        play.performClick();
        // After reaching the end, pressing play again starts over from the first fix.
        assertEquals("10:00:00 AM", playFor(trip, 50));
    }

    @Test
    public void stopReportListsEachStopWithItsDurationAndFullViewPlaysTheWholeRange() throws Exception {
        drive(0);
        MainActivity activity = selectCar();
        menuReport(activity);
        // Type 1 opens the stop report for today's range.
        configure(activity, 0, 1);
        StopReport report = open(activity, StopReport.class, day(0), day(1));
        ListView stops = list(report, R.id.stopReportView);
        assertEquals("Carro 1", shown(report, R.id.deviceName));
        assertEquals(2, stops.getAdapter().getCount());
        String today = LocalDate.now(ZONE).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The drive has two stops: 10:00–10:10 (10 minutes) and 10:40–12:10 (90 minutes, shown as
        // 1hr 30Min).
        assertEquals(List.of("Rua 0", "De", today, "10:00 AM", "Até", today, "10:10 AM", "Duração : 0hr 10Min"), row(stops, 0));
        assertEquals(List.of("Rua 40", "De", today, "10:40 AM", "Até", today, "12:10 PM", "Duração : 1hr 30Min"), row(stops, 1));

        report.findViewById(R.id.full_view).performClick();
        DrawTrip trip = startNext(report, DrawTrip.class);
        // The stop report's full view passes its whole range and the device name on to playback.
        assertEquals(List.of(day(0), day(1), "Carro 1"), List.of(trip.startFrom, trip.endTo, trip.devicesName));
        GoogleMap map = map(trip);
        waitFor("the day's route", () -> map.getPolylines().size() == 1);
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void stopPositionShowsTheStopWithMapTypeAndStreetView() throws Exception {
        drive(0);
        login(server, "admin@example.com", "admin");
        Intent intent = new Intent().putExtra("deviceId", "1").putExtra("start", day(0)).putExtra("end", day(1));
        StopReport report = Robolectric.buildActivity(StopReport.class, intent).setup().get();
        // Position 1 is the second stop, at Rua 40 and latitude -23.53, which the street view
        // extras below must carry.
        list(report, R.id.stopReportView).performItemClick(null, 1, 1);
        StopPosition stop = startNext(report, StopPosition.class);
        GoogleMap map = map(stop);
        waitFor("the stop", () -> map.getMarkers().size() == 1);
        String today = LocalDate.now(ZONE).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertEquals(List.of("Carro 1", "Velocidade: 0.0 km/h\nÚltima atualização: " + today + " 10:40:00 AM\nEndereço: Rua 40"),
                info(stop, map, map.getMarkers().get(0)));

        stop.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        stop.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        stop.findViewById(R.id.street_view).performClick();
        Intent street = shadowOf(stop).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), street.getComponent().getClassName());
        assertEquals("-23.53", street.getStringExtra("latitude"));
        assertEquals("-46.6", street.getStringExtra("longitude"));
    }

    @Test
    public void periodsAreLocalDaysInUtcAndCustomPicksGoDateBeforeTime() throws Exception {
        drive(0);
        MainActivity activity = selectCar();
        menuReport(activity);
        // Yesterday's range is day(-1) to day(0); the drive is today, so that range has no data.
        configure(activity, R.id.period_yesterday, 0);
        ReportActivity report = open(activity, ReportActivity.class, day(-1), day(0));
        report.findViewById(R.id.full_view).performClick();
        DrawTrip empty = startNext(report, DrawTrip.class);
        // With no data the playback screen shows a toast and finishes itself.
        waitFor("no data", () -> empty.isFinishing());
        assertEquals("Sem dados", ShadowToast.getTextOfLatestToast());

        menuReport(activity);
        View setup = setup(activity);
        setup.findViewById(R.id.period_custom).performClick();
        // Before any start date is picked, the start time, end time and end date buttons are each
        // refused with an alert.
        assertTrue(pick(setup.findViewById(R.id.startTime)).contains("Selecione a data inicial"));
        assertTrue(pick(setup.findViewById(R.id.endTimetxt)).contains("Selecione a data final"));
        assertTrue(pick(setup.findViewById(R.id.txtEndDate)).contains("Selecione a data e a hora iniciais"));
        LocalDate yesterday = LocalDate.now(ZONE).minusDays(1), today = yesterday.plusDays(1);
        pick(setup.findViewById(R.id.startDate), today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        // A start date alone is not enough; the end date still needs a start time as well.
        assertTrue(pick(setup.findViewById(R.id.txtEndDate)).contains("Selecione a data e a hora iniciais"));
        pick(setup.findViewById(R.id.startTime), 12, 30);
        // a date picked again keeps the time picked
        pick(setup.findViewById(R.id.startDate), yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth());
        pick(setup.findViewById(R.id.txtEndDate), yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth());
        pick(setup.findViewById(R.id.endTimetxt), 23, 5);
        pick(setup.findViewById(R.id.txtEndDate), today.getYear(), today.getMonthValue(), today.getDayOfMonth());
        configure(setup, 1);
        // Yesterday 12:30 at UTC-3 is 15:30Z on the same day, and today 23:05 is 02:05Z the next
        // day, so the range runs from yesterday + T15:30:00Z to tomorrow + T02:05:00Z.
        open(activity, StopReport.class, yesterday + "T15:30:00Z", today.plusDays(1) + "T02:05:00Z");
    }
}
