/*
 * Shows one tracked device on a Google map and keeps it current by polling a web service. The
 * device id arrives as the "deviceId" string extra. fetchInfo fetches the device list and keeps
 * only the matching device, then fetchPos fetches its position, and drawMarker places or moves a
 * rotated marker chosen by device category and fills the status, address, last-update and
 * attribute views. The maps devices, positions and markers, all keyed by device id, are the state
 * shared by these steps and onMapReady. A Timer started in onResume and cancelled in onPause
 * repeats the fetch every 10 seconds, while toolbar toggles switch map type and traffic or open
 * street view, directions, device info, reports and commands for the same device.
 */
package com.privalio.gpstracking;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Dialog.ReportConfigure;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.Fragment.MapFragment;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class TrackDeviceActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * traffic and mapLayer are fields because updateTraffic and updateMapType read their checked
     * state after onCreate.
     */
    private ToggleButton reportBtn, mapLayer, traffic;
    /**
     * Holds at most the selected device: fetchInfo stores a device only when its id equals
     * device_id, so drawMarker's containsKey check skips positions of any other device.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Latest known position per device id, written by fetchPos and again by drawMarker; street
     * view, moveCamera, onMapReady and the attribute icons read the entry for device_id.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * One map marker per device id; drawMarker adds it on the first draw and afterwards moves and
     * restyles the same marker, and the directions button reads its position.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    private ImageView imgIgnitionStatus, imgBlockedStatus, imgMotionStatus, imgBatteryStatus;
    /**
     * Selected device, parsed in onCreate from the "deviceId" extra and passed on as a string to
     * every dialog and activity opened from here; the click handlers treat 0 as no device
     * selected.
     */
    private long device_id;
    /**
     * Created anew in each onResume and cancelled in onPause and onDestroy, so polling runs only
     * while the activity is in the foreground.
     */
    private Timer timer;
    private ReportConfigure reportConfigure;
    private SendDeviceCommand sendDeviceCommand;
    /**
     * Formatted age of the last fix, such as "2hr 5min 10seg ", rebuilt by drawMarker and appended
     * to the status text.
     */
    private String diff;
    /**
     * Loading dialog shown from onCreate; it is dismissed by a successful device or position
     * response, by either failure callback, by moveCamera and at the end of drawMarker.
     */
    private ProgressDialog progress;
    /**
     * Null until onMapReady; updateMapType, updateTraffic and drawMarker return without drawing
     * while it is null, and moveCamera is reached only through drawMarker after that check.
     */
    private GoogleMap map;
    /**
     * A new transaction is begun on every click because show commits the transaction it is given,
     * and a committed transaction cannot be used again.
     */
    private FragmentTransaction  fragmentTransaction;
    private TextView txtBatteryPercent;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_device);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here; the up arrow it shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ToggleButton device_info_button = findViewById(R.id.device_info);
        ToggleButton street_view = findViewById(R.id.street_view);
        ToggleButton mDirection = findViewById(R.id.direction);
        ToggleButton send_command = findViewById(R.id.sendCommand);
        imgIgnitionStatus = findViewById(R.id.imgIgnitionStatus);
        imgBlockedStatus = findViewById(R.id.imgBlockedStatus);
        imgMotionStatus = findViewById(R.id.imgMotionStatus);
        imgBatteryStatus = findViewById(R.id.imgBatteryStatus);
        txtBatteryPercent = findViewById(R.id.txtBatteryPercent);

        // Each ImageSpan serves only to load a drawable resource, which then becomes the button's
        // background.
        ImageSpan infoImage = new ImageSpan(this, R.drawable.ic_info);
        device_info_button.setBackgroundDrawable(infoImage.getDrawable());

        ImageSpan directionImage = new ImageSpan(this, R.drawable.ic_direction);
        mDirection.setBackgroundDrawable(directionImage.getDrawable());

        ImageSpan streetImage = new ImageSpan(this, R.drawable.ic_street);
        street_view.setBackgroundDrawable(streetImage.getDrawable());

        ImageSpan commandImage = new ImageSpan(this, R.drawable.ic_command);
        send_command.setBackgroundDrawable(commandImage.getDrawable());


        street_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A device_id of 0 shows a non-cancelable alert whose OK button just closes it;
                // device_id is set only in onCreate, so this happens only when the caller passed
                // "0".
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
                    builder.setMessage(R.string.please_select_device).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else if (positions.get(device_id) != null) {

                    // Nothing opens until the first position for this device has been fetched and
                    // stored.
                    Intent street_intent = new Intent(getApplicationContext(), StreetViewActivity.class);
                    // Coordinates are sent as strings under "latitude" and "longitude", taken from
                    // the stored position rather than from the marker.
                    street_intent.putExtra("latitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLatitude()));
                    street_intent.putExtra("longitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLongitude()));
                    startActivity(street_intent);
                }
            }
        });

        device_info_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same zero check and alert as street view; otherwise DevicesInfoActivity receives
                // the id back as a string under "deviceId".
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
                    builder.setMessage(R.string.please_select_device).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(R.string.select_device);
                    alert.show();
                } else {

                    Intent info_intent = new Intent(getApplicationContext(), DevicesInfoActivity.class);
                    info_intent.putExtra("deviceId", String.valueOf(device_id));
                    startActivity(info_intent);
                }
            }
        });
        mDirection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing opens until the device's marker has been drawn.
                if (markers.get(device_id) == null) {
                    return;
                }
                // Builds a Google Maps directions URL with api=1 and the marker's current
                // "latitude,longitude" as destination, then lets ACTION_VIEW hand it to whichever
                // app handles such links.
                Uri gmapIntentUri = new Uri.Builder().scheme("https").authority("www.google.com").appendPath("maps").appendPath("dir").appendPath("").appendQueryParameter("api", "1").appendQueryParameter("destination", Objects.requireNonNull(markers.get(device_id)).getPosition().latitude + "," + Objects.requireNonNull(markers.get(device_id)).getPosition().longitude).build();
                Intent i = new Intent(Intent.ACTION_VIEW, gmapIntentUri);
                startActivity(i);
            }
        });

        // getMapAsync calls onMapReady later; if the fragment is not found, map stays null and
        // every drawing step is skipped while fetching still runs.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }


        traffic = findViewById(R.id.layer_traffic);
        mapLayer = findViewById(R.id.map_layer);
        reportBtn = findViewById(R.id.tgl_report);

        ImageSpan traffic_image = new ImageSpan(this, R.drawable.traffic_lightd);
        traffic.setBackgroundDrawable(traffic_image.getDrawable());

        ImageSpan imageSpan = new ImageSpan(this, R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(imageSpan.getDrawable());

        ImageSpan reportSpanClear = new ImageSpan(this, R.drawable.report_clr_icon);
        reportBtn.setBackgroundDrawable(reportSpanClear.getDrawable());

        ImageSpan sendCommandSpan = new ImageSpan(this, R.drawable.ic_command);
        send_command.setBackgroundDrawable(sendCommandSpan.getDrawable());


        // ToggleButton flips its checked state before calling the listener, so updateMapType sees
        // the new state.
        mapLayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateMapType();
            }
        });

        traffic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateTraffic();
            }
        });


        // The dialog receives the device id as a string under "deviceID", a different key from the
        // "deviceId" used for activities.
        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle args = new Bundle();
                args.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();
                reportConfigure = new ReportConfigure();
                reportConfigure.setArguments(args);
                reportConfigure.show(fragmentTransaction, "Report_Configure");


            }
        });

        // Same argument pattern as the report dialog, under its own fragment tag.
        send_command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle args = new Bundle();
                args.putString("deviceID", String.valueOf(device_id));
                fragmentTransaction = getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(args);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });


        // Cancelable, so the user can close it if no response arrives.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();
        // getStringExtra returns null when the extra is missing, and Long.parseLong then throws
        // NumberFormatException, as it does for any non-numeric string, so callers must pass the
        // id as a decimal string.
        device_id = Long.parseLong(getIntent().getStringExtra("deviceId"));
        // onResume runs right after onCreate and its timer also fetches with zero delay, so two
        // fetches start on launch.
        fetchInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first run has zero delay and the period is 10000 ms, so refreshes follow every 10
        // seconds while the activity is in the foreground.
        timer = new Timer();
        // TimerTask.run executes on the Timer's own background thread, not the UI thread, so on
        // each tick fetchInfo is entered from that thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                fetchInfo();
            }
        }, 0, 10000);
    }

    /**
     * Checked gives MAP_TYPE_HYBRID with the satellite_e icon, unchecked gives MAP_TYPE_NORMAL
     * with satellite_d; with no map yet it changes nothing, not even the icon.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        if (mapLayer.isChecked()) {
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(imageSpan.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan imageSpanDeselect = new ImageSpan(this, R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(imageSpanDeselect.getDrawable());
        }
    }

    /**
     * Also called from onMapReady after map is set, so the map picks up the current toggle state.
     */
    private void updateTraffic() {
        // Returning here also leaves the toggle icon unchanged until the map exists.
        if (map == null) {
            return;
        }
        if (traffic.isChecked()) {
            // isChecked is true in this branch, so traffic is switched on and a short toast
            // confirms it.
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(this, "Traffic Habilitado", Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.traffic_light);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        } else {
            map.setTrafficEnabled(false);
            ImageSpan imageSpan = new ImageSpan(this, R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        }
    }

    /**
     * Runs the two-step fetch: once the service is ready the device list is requested and, for the
     * selected device, fetchPos requests its position. Both requests are enqueued asynchronously,
     * so this returns at once and the results arrive in the callbacks.
     */
    public void fetchInfo() {
        MainApplication app = (MainApplication) getApplication();

        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit r, WebService s) {
                // getDevices returns a list; the loop skips null entries and keeps only the entry
                // whose id equals device_id.
                s.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if (device != null && device.getId() == device_id) {
                                    devices.put(device.getId(), device);
                                    // The device's positionId selects which position fetchPos asks
                                    // for; the device is stored first because drawMarker draws
                                    // only positions whose device is in devices.
                                    fetchPos(device.getPositionId(), device_id);
                                    progress.dismiss();
                                }
                            }
                        }
                    }
                });
            }

            // Only closes the loading dialog and returns false; the request is not repeated until
            // the next timer tick.
            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });

    }

    /**
     * Requests positions for device id with position id posId, stores each non-null one and hands
     * the list to drawMarker. getPositions takes (id, posId), the reverse of this method's
     * parameter order.
     */
    public void fetchPos(final long posId, final long id) {
        MainApplication app = (MainApplication) getApplication();

        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit r, WebService s) {
                s.getPositions(id, posId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null) {
                            for (Position position : response.body()) {
                                if (position != null) {
                                    // Keyed by the position's own device id, not by the id
                                    // argument.
                                    positions.put(position.getDeviceId(), position);
                                    // Called once per non-null element, each time with the whole
                                    // list, so a list of n positions is drawn n times; a single
                                    // position gives one draw.
                                    drawMarker(response.body());
                                    progress.dismiss();
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                progress.dismiss();
                return false;
            }
        });

    }

    /**
     * Re-centers the camera on the stored position of id and closes the loading dialog; an empty
     * positions map shows a short toast instead. Needs map to be set, which drawMarker checks
     * before calling.
     */
    private void moveCamera(long id) {
        if (!positions.isEmpty()) {
            Position selected_pos = positions.get(id);
            // Reusing the current zoom keeps whatever zoom the user chose across the 10-second
            // refreshes.
            float zoom_level = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = null;
            if (selected_pos != null) {
                cameraPosition = new CameraPosition.Builder().target(new LatLng(selected_pos.getLatitude(), selected_pos.getLongitude())).zoom(zoom_level).build();
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
        } else {
            Toast.makeText(this, "Sem dados", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * For each position in the list whose device is in devices, this recenters the camera, works
     * out the fix age and speed, picks the marker icon and status text from the device status,
     * creates or moves the marker, and sets the address, last-update time and the ignition,
     * blocked, motion and battery indicators.
     */
    private void drawMarker(List<Position> response) {
        // Before onMapReady there is no map to draw on; onMapReady draws the stored position.
        if (response != null && map != null) {
            for (Position item : response) {
                // Reads the stored position for device_id, which fetchPos stores before calling
                // here and onMapReady checks before calling; a latitude of exactly 0.0 leaves the
                // camera where it is.
                if (Objects.requireNonNull(positions.get(device_id)).getLatitude() != 0.0) {
                    moveCamera(device_id);

                }
                long deviceId = item.getDeviceId();
                // Since devices holds only the selected device, positions of any other device are
                // skipped entirely.
                if (devices.containsKey(deviceId)) {
                    LatLng latLng = new LatLng(item.getLatitude(), item.getLongitude());
                    Marker marker = markers.get(deviceId);
                    // knots to km/h
                    double speed_kmh = item.getSpeed() * 1.852;
                    Date CurrentDate = new Date();
                    Date FinalDate = item.getFixTime();
                    // Milliseconds between the phone's current time and the fix time; negative if
                    // the fix time is ahead of the phone's clock.
                    long difference = CurrentDate.getTime() - FinalDate.getTime();
                    // Splits the age into whole days and the remaining hours, minutes and seconds.
                    // Example: 90,061,000 ms gives days 1, leaving 3,661,000 ms, so hours 1, min 1
                    // and sec 1.
                    long days = (int) (difference / (1000 * 60 * 60 * 24));
                    long hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
                    // This is the minute within the hour, not the total age; the icon and status
                    // choices below use the whole age.
                    long min = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);

                    long sec = (int) (difference / 1000) % 60;

                    String diffDays = Long.toString(days);
                    String diffHr = Long.toString(hours);
                    String diffMin = Long.toString(min);
                    String diffSec = Long.toString(sec);
                    // Hours and days appear only when nonzero: the example above becomes "1dias
                    // 1hr 1min 1seg ", and an age of 75 s becomes "1min 15seg ".
                    if (days == 0 && hours != 0) {

                        diff = diffHr + "hr " + diffMin + "min " + diffSec + "seg ";
                    } else if (days == 0) {

                        diff = diffMin + "min " + diffSec + "seg ";

                    } else
                        diff = diffDays + "dias " + diffHr + "hr " + diffMin + "min " + diffSec + "seg ";


                    // Marker icons are scaled to 90 by 90 pixels whatever the size of the source
                    // bitmap.
                    final int height = 90;
                    final int width = 90;

                    int image;
                    // Icons are resolved by name as marker_<category>_static, _online or _offline.
                    // A category without such a drawable (0) gets no icon.
                    if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && speed_kmh < 3) {
                        image = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getPackageName());
                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && difference >= 1000 * 60) {
                        image = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getPackageName());
                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && min < 1) {
                        image = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_online", "drawable", getPackageName());
                    } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "unknown")) {
                        image = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_static", "drawable", getPackageName());
                    } else
                        image = getResources().getIdentifier("marker_" + Objects.requireNonNull(devices.get(deviceId)).getCategory() + "_offline", "drawable", getPackageName());


                    // getIdentifier returns 0 for a missing drawable, which leaves b and
                    // smallMarker null; an existing drawable must be a BitmapDrawable or the cast
                    // throws ClassCastException.
                    BitmapDrawable bitmapdraw = image == 0 ? null : (BitmapDrawable) getDrawable(image);
                    Bitmap b = null;
                    if (bitmapdraw != null) {
                        b = bitmapdraw.getBitmap();
                    }
                    Bitmap smallMarker = null;
                    if (b != null) {
                        smallMarker = Bitmap.createScaledBitmap(b, width, height, false);
                    }
                    // The position's course becomes the marker rotation, and flat markers lie on
                    // the map surface, so the icon turns with the map.
                    float rotation = (float) item.getCourse();
                    // The first draw adds the marker and remembers it under the device id; later
                    // draws reuse it, animating it to the new point through
                    // MapFragment.animateMarker and updating icon and title.
                    if (marker == null) {
                        marker = map.addMarker(new MarkerOptions().position(latLng).flat(true).title(devices.get(deviceId).getName()).icon(BitmapDescriptorFactory.fromBitmap(smallMarker)).rotation(rotation));
                        markers.put(deviceId, marker);
                    } else {
                        MapFragment.animateMarker(latLng, marker, rotation);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        marker.setFlat(true);
                        marker.setTitle(devices.get(deviceId).getName());
                    }
                    marker.setTag(Objects.requireNonNull(devices.get(deviceId)).getId());
                    // Overwrites the stored entry with the position just drawn.
                    positions.put(deviceId, item);
                    String status;
                    // Uses the same branch order as the icon choice, so icon and text agree; only
                    // the online-and-moving case shows speed instead of age. It reads devices by
                    // device_id, the same device as deviceId because of the filter above.
                    if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && speed_kmh < 3) {
                        status = getString(R.string.static_txt) + ' ' + diff;
                    } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && difference >= 1000 * 60) {
                        status = getString(R.string.static_txt) + ' ' + diff;
                    } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && min < 1) {
                        // Speed is formatted with one decimal in the default locale, so 9.26 km/h
                        // shows as "9.3 km/h" in an English locale.
                        status = getString(R.string.moving) + ' ' + String.format("%.1f", speed_kmh) + " km/h";
                    } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "unknown")) {
                        status = getString(R.string.unknown) + ' ' + diff;
                    } else
                        status = getString(R.string.offline) + ' ' + diff;

                    TextView last_address = findViewById(R.id.address);

                    String addr;
                    // A missing address hides the address view; addr then holds the loading text,
                    // which is still set into the hidden view further down.
                    if (positions.get(deviceId).getAddress() == null) {
                        addr = getBaseContext().getResources().getString(R.string.app_loading);
                        last_address.setVisibility(View.GONE);
                    } else {
                        last_address.setVisibility(View.VISIBLE);
                        addr = positions.get(deviceId).getAddress();
                    }


                    // 12-hour clock with an AM/PM marker, so a fix at 14:05:09 prints as 02:05:09
                    // PM in an English locale.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");


                    // Attributes come from the stored position for device_id, which was just
                    // replaced with item.
                    Map<String, Object> allAttributes = positions.get(device_id).getAttributes();
                    // Each flag counts as on only when its value's text is exactly "true"; a
                    // missing key or any other value shows the off icon.
                    if (allAttributes.containsKey("ignition")) {
                        if (allAttributes.get("ignition").toString().equals("true")) {
                            imgIgnitionStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_ignition_on_24));
                        } else {
                            imgIgnitionStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_ignition_off_24));
                        }
                    } else {
                        imgIgnitionStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_ignition_off_24));
                    }

                    if (allAttributes.containsKey("blocked")) {
                        if (allAttributes.get("blocked").toString().equals("true")) {
                            imgBlockedStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_blocked_on));
                        } else {
                            imgBlockedStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_blocked_off));
                        }
                    } else {
                        imgBlockedStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_blocked_off));
                    }


                    if (allAttributes.containsKey("motion")) {
                        if (allAttributes.get("motion").toString().equals("true")) {
                            imgMotionStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_movimento_on));
                        } else {
                            imgMotionStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_movimento_off));
                        }
                    } else {
                        imgMotionStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_movimento_off));
                    }

                    // Charge has three looks: "true" shows charging, any other value shows the
                    // plain charge icon, and a missing key shows not-charging.
                    if (allAttributes.containsKey("charge")) {
                        if (String.valueOf(allAttributes.get("charge")).equals("true")) {
                            imgBatteryStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_battery_charging_full_24));
                        } else {
                            imgBatteryStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_battery_charge));
                        }
                    } else {
                        imgBatteryStatus.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_battery_not_charge));
                    }

                    // Shows the value's text followed by %; without the key "0%" is shown.
                    if (allAttributes.containsKey("battery")) {
                        txtBatteryPercent.setText(allAttributes.get("battery") + "%");
                    } else {
                        txtBatteryPercent.setText("0%");

                    }


                    // The name comes from the marker title, which was just set from the device
                    // name.
                    TextView dev_name = findViewById(R.id.device_name);
                    dev_name.setText(Objects.requireNonNull(marker.getTitle()));
                    TextView devStatus = findViewById(R.id.status);
                    devStatus.setText(status);
                    last_address.setText(addr);
                    TextView lastUpdated = findViewById(R.id.last_update);
                    // Shows the fix time, not the time of this refresh.
                    lastUpdated.setText(getString(R.string.last_update) + " : " + simpleDateFormat.format(FinalDate));
                    progress.dismiss();

                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // map is assigned first because updateTraffic and drawMarker return while it is null. A
        // position fetched before the map was ready is drawn now, since drawMarker skipped it
        // then.
        map = googleMap;
        updateTraffic();
        if (positions.get(device_id) != null) {
            drawMarker(Collections.singletonList(positions.get(device_id)));
        }
        // Zoom is capped at 18, and moveCamera keeps whatever zoom is current within that cap.
        map.setMaxZoomPreference(18);

        UiSettings mUiSettings = map.getUiSettings();
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setCompassEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //  Called when a menu item is selected.
        if (item.getItemId() == android.R.id.home) {
            // finish marks the activity to close and onBackPressed then handles back as usual;
            // returning true consumes the event.
            this.finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer may already be cancelled by onPause; calling Timer.cancel again has no further
        // effect.
        timer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops when the activity leaves the foreground; onResume starts a new timer.
        timer.cancel();
    }
}
