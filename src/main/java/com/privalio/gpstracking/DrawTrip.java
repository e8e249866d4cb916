/*
 * Shows one device's trip for a chosen day on a Google map and plays it back as a moving marker.
 * When the map is ready, three report requests for the same time range run side by side. Events
 * and stops each lead to one position request per item, and each answer becomes a marker. The
 * route answer draws start and end markers and a polyline, then starts the worker runnable, which
 * steps through routeSet by the shared index playCount and posts itself again on the handler after
 * markerSpeed milliseconds. The play toggle, the seek bar and the day buttons stop or restart that
 * runnable, and the day buttons also clear the map and request the reports again for the new
 * range.
 */
package com.privalio.gpstracking;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Fragment.MapFragment;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Report.DeviceEvent;
import com.privalio.gpstracking.Model.Report.Route;
import com.privalio.gpstracking.Model.Report.Stops;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Owns the map, the report data and the playback loop; the drawing code in the report callbacks
 * and in the worker writes to the map field, which onMapReady fills in.
 */
public class DrawTrip extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady hands it over; updateMapType returns early while it is still null.
     */
    private GoogleMap map;
    /**
     * Start and end of the last loaded route; both are static, so every instance of this activity
     * shares them, and each arriving route overwrites them.
     */
    private static LatLng POINT_A;
    private static LatLng POINT_B;
    /**
     * The playback marker the worker is moving, read again from markers on every step.
     */
    private Marker marker;
    /**
     * Holds at most one playback marker, keyed by deviceId, so later steps move it instead of
     * adding another; clearMap empties it together with the map.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    /**
     * Route points of the shown day, in the order the server returned them; the worker and the
     * seek bar address them by index.
     */
    private List<Route> routeSet;
    private List<DeviceEvent> eventSet;
    /**
     * Delay in milliseconds between playback steps; the speed bar sets it to 1000 minus 100 per
     * step of progress, so progress 3 gives 700.
     */
    private int markerSpeed = 1000;
    /**
     * Index of the next route point the worker will show; the worker, the seek bar listener and
     * clearMap all write it.
     */
    private int playCount = 0;
    /**
     * Created together with the activity, so the worker runs on that thread's looper and can touch
     * the views.
     */
    private final Handler handler = new Handler();
    private ProgressDialog progress;
    /**
     * LatLng copies of the route for the polyline; fetchRoute only appends, so clearMap has to
     * empty it before another day loads.
     */
    ArrayList<LatLng> points;
    /**
     * Requested range. Besides being sent with every request, startFrom is what the event, stop
     * and route callbacks compare their own start with, to drop answers for a day that is no
     * longer shown.
     */
    public String startFrom, endTo;
    public String devicesName, start;
    private ToggleButton mapLayer;
    private ToggleButton play;
    private long deviceId;
    SeekBar seekBar;
    /**
     * Icons swapped onto the play toggle: pauseButton while playback runs and playButton while it
     * is stopped.
     */
    ImageSpan pauseButton,playButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.draw_trip_map);
        points = new ArrayList<>();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar was just installed as the action bar, so it is present here; requireNonNull
        // would throw otherwise.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mapLayer = findViewById(R.id.map_layer);
        final ImageSpan mapLayerIcon = new ImageSpan(this, R.drawable.satellite_d);
        // Starts with the normal-view icon, which matches the toggle being unchecked at first.
        mapLayer.setBackgroundDrawable(mapLayerIcon.getDrawable());
        play = findViewById(R.id.play);
        pauseButton = new ImageSpan(this, R.drawable.pause_button);
        // Shows the pause icon from the start, because playback begins by itself once the route
        // arrives.
        play.setBackgroundDrawable(pauseButton.getDrawable());
        playButton = new ImageSpan(this, R.drawable.play_button);
        // The intent must carry "device_Id" as a decimal string; Long.parseLong throws on null or
        // any other text, which happens before the map is requested.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        devicesName = getIntent().getStringExtra("name");
        // The first range comes from the caller unchanged and is only used once onMapReady sends
        // the first requests.
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        // The dialog stays up until the route callback dismisses it, whether or not that route
        // holds any points.
        progress.setCancelable(true);
        progress.show();
        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            // getMapAsync calls onMapReady later, and that is where the requests start.
            mapFragment.getMapAsync(this);
        }
        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateMapType();
            }
        });
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playPause();
            }
        });

        SeekBar speedBar = findViewById(R.id.speed_bar);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
                // Progress 0 keeps the full second between steps; each step of the bar takes off
                // 100 ms, so progress 5 gives 500.
                markerSpeed = 1000- (progress * 100);
                // The toast shows the raw progress step, not the resulting delay.
                Toast.makeText(getApplicationContext(), String.valueOf(progress), Toast.LENGTH_LONG).show();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        /* Sets the seekbar */
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int seek, boolean b) {

                // The max follows the route length so a drag maps progress straight to a route
                // index; with fewer than two points, or no route yet, playCount is left as it is.
                if (routeSet == null)
                    return;
                // This listener also fires on the worker's own setProgress calls, so the max
                // follows the route from the first playback step; a 5-point route gives max 4. The
                // worker passes the count of points shown so far, for example 1 after the first
                // point.
                seekBar.setMax(routeSet.size()-1);
                for (int i = 1; i < routeSet.size(); i++) {
                    // From a drag this makes the chosen position the next index to play; from the
                    // worker it writes back the value playCount already holds.
                    playCount = seek;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback stops while the thumb is held, so the worker cannot move the bar under
                // the finger.
                handler.removeCallbacks(worker);
                play.setBackgroundDrawable(playButton.getDrawable());
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Playback resumes from the index the drag chose.
                handler.post(worker);
                // The toggle is set to unchecked to match running playback, so the next click on
                // play reads as a pause.
                play.setChecked(false);
                play.setBackgroundDrawable(pauseButton.getDrawable());
            }
        });

        /* Sets default present date */
        final Calendar shownDay = Calendar.getInstance();
        // Display format with an English three-letter month, used both for the label and for the
        // today check in the increase handler.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        final TextView dateTxt = findViewById(R.id.date_txt);
        start = df.format(shownDay.getTime());
        dateTxt.setText(start);
        final SimpleDateFormat localFormat = new SimpleDateFormat("dd-MM-yyyy",Locale.ENGLISH);
        // The pattern has no zone field, which is why the zone is fixed to GMT below; local
        // midnight in a zone two hours ahead comes out as 22:00 of the previous day.
        final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.ENGLISH);
        // The range is the shown day from its local midnight to the next, each written as a GMT
        // timestamp with a literal Z, as ReportConfigure's periods are.
        isoFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        /* Moves the shown date one day back and reloads the reports */
        ImageButton decreaseDate = findViewById(R.id.decrease);
        decreaseDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clearing first removes the old day's markers and polyline and stops playback
                // before the new answers start drawing.
                clearMap();
                shownDay.add(Calendar.DATE, -1);
                // Formatting the date alone and parsing it back gives local midnight of the shown
                // day.
                String frmLocal = localFormat.format(shownDay.getTime());
                // The parsed date is local midnight of the new shown day and is the base for both
                // ends of the range.
                Date date = null;
                try {
                    date = localFormat.parse(frmLocal);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                start = df.format(shownDay.getTime());
                startFrom = isoFormat.format(date);
                // The end is the next local midnight, so the range covers exactly the shown
                // calendar day.
                endTo = isoFormat.format(nextDay(date));
                dateTxt.setText(start);
                // The same three requests as in onMapReady; startFrom is already updated, so late
                // answers for the old day fail the check in their callbacks.
                fetchEvent(deviceId,startFrom, endTo);
                fetchStops(deviceId,startFrom, endTo);
                fetchRoute(deviceId, startFrom, endTo);
            }
        });

        /* Moves the shown date one day forward and reloads the reports */
        ImageButton increase = findViewById(R.id.increase);
        increase.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clearMap();
                shownDay.add(Calendar.DATE, 1);
                String frmLocal = localFormat.format(shownDay.getTime());
                Date date = null;
                try {
                    date = localFormat.parse(frmLocal);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                startFrom = isoFormat.format(date);
                endTo = isoFormat.format(nextDay(date));
                start = df.format(shownDay.getTime());
                dateTxt.setText(start);
                // When the shown day becomes today, the only effect is a log line.
                Date dat = new Date();
                String _date = df.format(dat.getTime());
                if (_date.equals(start)) {
                    Log.e("True", "true");
                }
                fetchEvent(deviceId,startFrom, endTo);
                fetchStops(deviceId,startFrom, endTo);
                fetchRoute(deviceId, startFrom, endTo);
            }
        });
    }

    /* Local midnight of the day after the given local midnight */
    private static Date nextDay(Date day) {
        // Calendar is used instead of adding a fixed 24 hours.
        Calendar next = Calendar.getInstance();
        next.setTime(day);
        // Adding a calendar day keeps the time of day, so on a day with a daylight-saving change
        // the end still falls on the next local midnight.
        next.add(Calendar.DATE, 1);
        return next.getTime();
    }

    /* Pause or play the runnable method*/
    private void playPause() {
        // A ToggleButton flips its checked state before the click listener runs, so checked here
        // means the user just asked to pause.
        if (play.isChecked()) {
            handler.removeCallbacks(worker);
            play.setBackgroundDrawable(playButton.getDrawable());
        } else {
            handler.post(worker);
            play.setBackgroundDrawable(pauseButton.getDrawable());
        }
    }

    /* clear all the objects of google map */
    public void clearMap() {
        // map.clear below removes the marker itself; if the cache kept it, the worker would go on
        // moving a marker that is no longer on the map.
        markers.clear();
        // An empty routeSet makes the worker return at once until the new day's route is assigned.
        if (routeSet != null && !routeSet.isEmpty())
            routeSet.clear();
        if (eventSet != null)
            eventSet.clear();
        // Without this, the next day's points would be joined to the old ones in a single
        // polyline.
        points.clear();
        handler.removeCallbacks(worker);
        // Playback of the next day starts from its first point.
        playCount = 0;
        map.clear();
    }

    /* Sets the map type either normal or satellite view */
    private void updateMapType() {
        if (map == null)
            return;
        // Checked means hybrid satellite imagery with labels, unchecked the normal map; the icon
        // is changed to match in both branches.
        if (mapLayer.isChecked()) {
            ImageSpan popupLayer = new ImageSpan(this, R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(popupLayer.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan popupLayer = new ImageSpan(this, R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(popupLayer.getDrawable());
        }
    }

    /* Api call for event reports */
    private void fetchEvent(long deviceId, String start, String end) {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // getEvent takes an array of device ids; only the one device of this screen is
                // sent.
                service.getEvent(new long[]{deviceId},start,end).enqueue(new WebServiceCallback<List<DeviceEvent>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<DeviceEvent>> response) {
                        // An answer for a day left since is dropped.
                        if (!Objects.equals(start, startFrom))
                            return;
                        eventSet = response.body();
                        if (eventSet != null) {
                            // One position request per event; the event type is passed along so
                            // drawMarker can label the marker.
                            for (int i = 0; i< eventSet.size();i++) {
                                long deviceId = eventSet.get(i).getDeviceId();
                                long positionId = eventSet.get(i).getPositionId();
                                String type = eventSet.get(i).getType();
                                fetchPosition(deviceId,positionId,type);
                            }
                        }
                    }
                });
            }
            public boolean onFailure() {
                return false;
            }
        });
    }

    /* Api call for stop reports */
    private void fetchStops(final long deviceId, String start, String end) {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // Each stop leads to one position request that carries the stop's duration for the
                // label.
                service.getStops(deviceId, start, end).enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Stops>> response) {
                        if (response.body() != null && Objects.equals(start, startFrom)) {
                            for (Stops stops:response.body()) {
                                if (stops!= null) {
                                    long positionId = stops.getPositionId();
                                    long duration = stops.getDuration();
                                    fetchStopPosition(deviceId,positionId,duration);
                                }
                            }
                        }
                    }
                });
            }
            public boolean onFailure() {
                return false;
            }
        });
    }

    /* Api call for positions for alarm, idle and ignition object parameters */
    public void fetchPosition(final long deviceId, long positionId, final String type) {
        // Looks up the position a report points to by device and position id, and each position in
        // the answer becomes an event marker via drawMarker.
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getPositions(deviceId,positionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position:response.body()) {
                                if (position != null) {
                                    drawMarker(position,type);
                                }
                            }
                        }
                    }
                });
            }
            public boolean onFailure() {
                return false;
            }
        });
    }

    /* Api call for positions for stops */
    public void fetchStopPosition(final long deviceId, long positionId, final long duration) {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getPositions(deviceId, positionId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {

                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position:response.body()) {
                                if (position != null) {
                                    /* Getting attributes to show on map */
                                    final SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
                                    String _address;
                                    if (position.getAddress() == null) {
                                        // Until the server supplies an address, the popup shows
                                        // this fixed placeholder text.
                                        _address = "Loading...";
                                    } else {
                                        _address = position.getAddress();
                                    }
                                    final double latitude = position.getLatitude();
                                    final double longitude = position.getLongitude();
                                    final int markerH = 110;
                                    final int markerW = 85;
                                    BitmapDrawable b = (BitmapDrawable) getResources().getDrawable(R.drawable.stop);
                                    Bitmap bd = b.getBitmap();
                                    // The stop icon is scaled to 85 by 110 pixels, without
                                    // filtering.
                                    Bitmap small = Bitmap.createScaledBitmap(bd, markerW, markerH, false);
                                    String event = "Vehicle Stopped";
                                    // Duration is split as milliseconds: 5,400,000 gives "1hr"
                                    // and, from the remaining 1,800,000, "30Min".
                                    String hours = (duration) / 3600000L + "hr";
                                    String minutes = ((duration) % 3600000 / 60000L) + "Min";
                                    // The timestamp uses a 12-hour clock with an AM or PM marker,
                                    // in the device's default locale.
                                    String popupEvent = getString(R.string.event) + ": " + event +"\n"+
                                            getString(R.string.duration) + ": " +hours+ " " +minutes+"\n"+
                                            getString(R.string.last_update) +": "+ f.format(position.getFixTime())+"\n"+
                                            getString(R.string.address) +": "+ _address;
                                    map.addMarker(new MarkerOptions()
                                                    .position(new LatLng(latitude, longitude)).title(devicesName)
                                                    .snippet(popupEvent)
                                                    .icon(BitmapDescriptorFactory.fromBitmap(small))
                                    );
                                }
                            }
                        }
                    }
                });
            }
            public boolean onFailure() {
                return false;
            }
        });
    }

    /* Creates a marker for different type of events */
    public void drawMarker(Position position,String type) {

        // Speed is read as knots and multiplied by 1.852 below to give km/h, so 10 shows as 18.5.
        double speed = position.getSpeed();
        double speedKm = speed * 1.852;
        // Raw map of the position's attributes; only the "alarm" key is read, and only for alarm
        // events.
        Map attributes = position.getAttributes();
        String event=type,_address;
        // Same 12-hour format with AM or PM marker as the stop popups.
        final SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
        if (position.getAddress() == null) {
            _address = getString(R.string.app_loading);
        } else {
            _address = position.getAddress();
        }

        final double latitude = position.getLatitude();
        final double longitude = position.getLongitude();
        final int markerH = 80;
        final int markerW = 80;
        BitmapDrawable b = (BitmapDrawable) getResources().getDrawable(R.drawable.event_marker);
        Bitmap bd = b.getBitmap();
        Bitmap small = Bitmap.createScaledBitmap(bd, markerW, markerH, false);
        // Alarm, ignition on and ignition off get localized labels; any other type is shown as its
        // raw type string.
        if (type.equals("alarm")) {
            event = getString(R.string.alarm)+ " " + attributes.get("alarm");
        } else if (type.equals("ignitionOn")) {
            event =  getString(R.string.ignition_on);
        } else if (type.equals("ignitionOff")) {
            event = getString(R.string.ignition_off);
        }

        // String.format follows the default locale, so the decimal separator can be a comma.
        String popupEvent = getString(R.string.event) + ": " + event +"\n"+
                getString(R.string.speed) + ": "+String.format("%.1f", speedKm) +" km/h"+"\n"+
                getString(R.string.last_update) + ": "+ f.format(position.getFixTime())+"\n"+
                getString(R.string.address) + ": "+ _address;

        map.addMarker(
                new MarkerOptions()
                        .position(new LatLng(latitude, longitude)).title(this.devicesName)
                        .snippet(popupEvent)
                        .icon(BitmapDescriptorFactory.fromBitmap(small))
        );
        // Installed again for every event marker. The adapter covers every marker on the map,
        // including start, end and stop markers, and shows title and snippet in the view_info
        // layout; until the first event marker, the default window is used.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View v = getLayoutInflater().inflate(R.layout.view_info, null);
                TextView tvLocality = v.findViewById(R.id.title);
                tvLocality.setText(marker.getTitle());
                TextView tvLat = v.findViewById(R.id.details);
                tvLat.setText(marker.getSnippet());
                return v;
            }
            @Override
            public View getInfoContents(Marker marker) {
                // The map only asks for contents when getInfoWindow returns null, which this
                // adapter never does.
                return null;
            }
        });
    }

    /* Api call for route reports */
    private void fetchRoute(long deviceId, String start, String end) {
        MainApplication application = (MainApplication)getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getRoute(deviceId,start,end).enqueue(new WebServiceCallback<List<Route>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Route>> response) {
                        // An answer for a day left since is dropped. Otherwise routeSet is replaced
                        // by the new body, and the worker and seek bar read it by index from here on.
                        if (!Objects.equals(start, startFrom))
                            return;
                        // The new body replaces routeSet, and the map reads it from here on.
                        routeSet = response.body();
                        if (routeSet != null) {
                            if (!routeSet.isEmpty()){
                                // The first and last entries give the start and end markers.
                                double firstLat = routeSet.get(0).getLatitude();
                                double firstLng = routeSet.get(0).getLongitude();
                                int lastCount = routeSet.size() - 1;
                                double lastLat = routeSet.get(lastCount).getLatitude();
                                double lastLng = routeSet.get(lastCount).getLongitude();

                                final int markerH = 80;
                                final int markerW = 80;

                                BitmapDrawable b = (BitmapDrawable) getResources().getDrawable(R.drawable.start);
                                Bitmap bd = b.getBitmap();
                                Bitmap smallStart = Bitmap.createScaledBitmap(bd,
                                        markerW, markerH, false);

                                BitmapDrawable c = (BitmapDrawable) getResources().getDrawable(R.drawable.stop);
                                Bitmap cd = c.getBitmap();
                                Bitmap smallStop = Bitmap.createScaledBitmap(cd, markerW, markerH, false);

                                // The start marker and camera target are set first, so the camera
                                // is on the route before playback begins.
                                POINT_A = new LatLng(firstLat, firstLng);
                                map.addMarker(new MarkerOptions().position(POINT_A).title(getString(R.string.start_point))
                                                .icon(BitmapDescriptorFactory.fromBitmap(smallStart))
                                );

                                // The camera jumps to the start at zoom 14 without animating;
                                // later steps keep whatever zoom the user chooses.
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(POINT_A)
                                        .zoom(14)
                                        .build();
                                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                POINT_B = new LatLng(lastLat, lastLng);
                                map.addMarker(new MarkerOptions().position(POINT_B).title(getString(R.string.stop_point))
                                                .icon(BitmapDescriptorFactory.fromBitmap(smallStop))
                                );

                                /* Draw a polyline to cover route points */
                                PolylineOptions addLine = new PolylineOptions().width(5).color(Color.BLACK);
                                // Every route point is appended in order, so the polyline follows
                                // the route as returned.
                                for (int i = 0; i < routeSet.size(); ++i) {
                                    double latitude = routeSet.get(i).getLatitude();
                                    double longitude = routeSet.get(i).getLongitude();
                                    points.add(new LatLng(latitude, longitude));
                                }
                                addLine.addAll(points);
                                map.addPolyline(addLine);
                                progress.dismiss();
                                // Playback starts at once from playCount, which is 0 on first load
                                // and after clearMap.
                                handler.post(worker);

                            } else {
                                // A day without route points closes the screen, including a day
                                // reached with the date buttons.
                                progress.dismiss();
                                Toast.makeText(getBaseContext(),getString(R.string.no_data),Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        }
                    }
                });
            }
            public boolean onFailure() {
                return false;
            }
        });
    }

    /* Moves the camera so that all points of the polyline are visible */
    private void moveToBounds(PolylineOptions p) {
        // Needs at least one point, because building bounds from nothing throws an
        // IllegalStateException.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> arr = p.getPoints();
        for (int i = 0;i < arr.size(); ++i) {
            builder.include(arr.get(i));
        }
        LatLngBounds bounds = builder.build();
        // Keeps 40 pixels between the outermost points and the map edges.
        int padding = 40;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        map.animateCamera(cu);
        // This is another place where the loading dialog is closed.
        progress.dismiss();
    }

    public void onMapReady(GoogleMap googleMap) {

        // The map is stored before the requests go out, since their callbacks draw on it.
        map = googleMap;
        // These three requests run independently and their callbacks can finish in any order, and
        // each callback draws on map, so they start once it is here.
        fetchEvent(deviceId,startFrom, endTo);
        fetchStops(deviceId,startFrom, endTo);
        fetchRoute(deviceId, startFrom, endTo);
        // Zoom buttons are hidden; traffic is turned off once the map has loaded.
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.setTrafficEnabled(false);
            }
        });
    }

    /* Plays back the route, moving the marker one route point per step */
    private final Runnable worker = new Runnable() {

        // One playback step: shows routeSet at playCount, then queues the next step unless this
        // was the last point.
        public void run() {

            // Nothing plays until a route has come; play after the last point starts again from
            // the first.
            if (routeSet == null || routeSet.isEmpty())
                return;
            // After a finished playback, pressing play again lands here with playCount equal to
            // the size, which wraps it back to 0.
            if (playCount >= routeSet.size())
                playCount = 0;
            // The course becomes the marker's rotation; since the marker is flat, it turns with
            // the map's bearing.
            float course = (float) routeSet.get(playCount).getCourse();
            double latitude = routeSet.get(playCount).getLatitude();
            double longitude = routeSet.get(playCount).getLongitude();
            int markerH = 72;
            int markerW = 70;
            double speed = routeSet.get(playCount).getSpeed();
            double speedKm = speed * 1.852;
            // Same 12-hour date format as the popups, used for the last update line.
            final SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            Date FinalDate = routeSet.get(playCount).getFixTime();
            String _address;
            if (routeSet.get(playCount).getAddress() == null) {
                _address = getBaseContext().getResources().getString(R.string.app_loading);
            } else {
                _address = routeSet.get(playCount).getAddress();
            }
            // The counter moves past the current point, and no next step is posted after the last
            // route point, so playback stops there.
            ++ playCount;
            // Trace with 3 points: steps show index 0, 1 and 2 as playCount goes to 1, 2 and 3;
            // after the third step 3 is not below 3, so nothing more is posted.
            if (playCount <= routeSet.size()) {

                /* Sets handler to show each marker after some time according to markerSpeed variable
                 * The further the speed bar is pulled, the shorter the delay between steps */
                if (playCount < routeSet.size())
                    handler.postDelayed(this, markerSpeed);
                // The next step is queued before drawing, but it runs on this same looper, so it
                // cannot start before this step finishes.
                BitmapDrawable b = (BitmapDrawable) getResources().getDrawable(R.drawable.navigation);
                Bitmap bd = b.getBitmap();
                // The navigation icon is decoded and scaled again on every step, at 70 by 72
                // pixels.
                Bitmap small = Bitmap.createScaledBitmap(bd, markerW, markerH, false);
                LatLng latlng = new LatLng(latitude, longitude);
                // The first step adds the marker and stores it in markers; later steps find it
                // there and move it.
                marker = markers.get(deviceId);
                if (marker == null) {
                    marker = map.addMarker(new MarkerOptions()
                                    .title(devicesName)
                                    .position(latlng).flat(true)
                                    .icon(BitmapDescriptorFactory.fromBitmap(small))
                                    .rotation(course));
                    markers.put(deviceId, marker);
               } else {
                    // The position is set first, and then MapFragment.animateMarker gets the new
                    // point and the course.
                    marker.setPosition(latlng);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(small));
                    marker.setFlat(true);
                    marker.setTitle(devicesName);
                    MapFragment.animateMarker(latlng, marker, course);
                }

                /* To move the seekbar */
                seekBar.setProgress(playCount);

                /* To show marker in the center of the map this will move according to marker */
                CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(latitude, longitude))
                                .zoom(map.getCameraPosition().zoom)
                                .build();
                // Only the centre moves; the zoom is taken from the current camera.
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                /* Setting attributes of bottomsheet layout */
                TextView deviceName = findViewById(R.id.device_name);
                // The title is devicesName, so requireNonNull throws if the intent carried no
                // "name".
                deviceName.setText(Objects.requireNonNull(marker.getTitle()));

                TextView status = findViewById(R.id.status);
                // Same knots to km/h conversion as in drawMarker, one decimal place.
                status.setText(getBaseContext().getResources().getString(R.string.speed) + ": "+String.format("%.1f", speedKm) + " km/h");

                TextView address = findViewById(R.id.address);
                // Shows the loading string when the route point has no address.
                address.setText(_address);

                TextView lastUpdate = findViewById(R.id.last_update);
                lastUpdate.setText(getString(R.string.last_update) + " : " + f.format(FinalDate));
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
        // Removing the queued step keeps the worker from touching views and the map after the
        // activity is gone.
        handler.removeCallbacks(worker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up button closes the screen and stops playback.
        if (itemId == android.R.id.home) {
            finish();
            onBackPressed();
            // Any step still queued is removed so playback does not go on after the screen is
            // closed.
            handler.removeCallbacks(worker);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
