/*
 * Shows live details for one tracked device chosen by the deviceId intent extra. onCreate loads
 * today's stop total once, then polls the device list every five seconds. On each poll fetchInfo
 * caches every returned device in devices and hands the matching one to displayInfo, which fills
 * the header fields and calls fetchPos with the device's latest position id. fetchPos passes the
 * result to displayPos, which draws the attribute table, coordinates, compass direction and stop
 * or moving text. displayPos relies on state written by earlier callbacks: totalStopDuration from
 * fetchStops and the devices entry from fetchInfo.
 */
package com.privalio.gpstracking;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Report.Stops;
import com.privalio.gpstracking.Model.User;

import java.text.SimpleDateFormat;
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

public class DevicesInfoActivity extends AppCompatActivity {

    /**
     * Sum of today's stop durations, which displayPos divides as milliseconds; it stays 0 until
     * fetchStops succeeds.
     */
    public long totalStopDuration;
    private TableLayout deviceAttrTable;
    private TextView satStatus;
    private TextView deviceCharge;
    private TableRow batteryLvl;
    private TableRow satLevel;
    private TextView OdoMeter;
    /**
     * Heading in degrees and its eight-point compass label; both are overwritten on every
     * displayPos call.
     */
    private double course;
    private String cDirection;
    private ProgressDialog progress;
    /**
     * Kept as the intent's string; it is compared as text against each fetched device id and
     * parsed to long for the stops query, so a missing or non-numeric extra makes parseLong throw
     * in onCreate.
     */
    private String device_id;
    private FragmentTransaction fragmentTransaction;
    /**
     * Latest position id of the shown device, set in displayInfo just before fetchPos uses it.
     */
    private long posId;
    private SendDeviceCommand sendDeviceCommand;
    /**
     * Every device from the polls, keyed by id; entries are replaced on each poll and never
     * removed.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Created on the main thread, so the polling runnable and the fetchInfo calls it makes run
     * there.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_info_content);

        deviceAttrTable = findViewById(R.id.deviceAttr);  //Device info table
        OdoMeter = findViewById(R.id.txtOdometer);
        Button commandButton = findViewById(R.id.send_command);

        Toolbar toolbar = findViewById(R.id.device_toolbar);
        setSupportActionBar(toolbar);

        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        device_id = intent.getStringExtra("deviceId");

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        // Cancelable, so the user can close the dialog while requests are still pending.
        progress.setCancelable(true);
        progress.show();

        MainApplication application = ((MainApplication) getApplicationContext());
        User user = application.getUser();
        // The button is made visible only for users who are not read-only; otherwise it keeps its
        // layout visibility.
        if (!user.getReadonly()) {
            commandButton.setVisibility(View.VISIBLE);
        }

        commandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // The dialog reads the id under the key deviceID, which is spelled differently
                // from the intent's deviceId extra.
                args.putString("deviceID", String.valueOf(device_id));

                fragmentTransaction = getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(args);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
            }
        });

        // Stops are fetched once per screen, so the stop total does not refresh while the screen
        // stays open; only device info and positions are polled.
        fetchStops(Long.parseLong(device_id));

        fetchInfo();

        //Update devices data every 5 seconds, until the screen is destroyed
        handler = new Handler();
        // Reposting itself before fetching keeps a steady 5 second cadence, because fetchInfo only
        // enqueues a request and returns.
        final Runnable r = new Runnable() {
            public void run() {
                handler.postDelayed(this, 5000);
                fetchInfo();
            }
        };

        // The first timed poll waits 5 seconds because fetchInfo was already called directly
        // above.
        handler.postDelayed(r, 5000);
    }

    //Get current device info
    public void fetchInfo() {
        // Every device goes through displayInfo, which ignores all but the shown one, and is then
        // cached. Callbacks run on the main thread, so the position request that displayInfo
        // starts returns only after put has stored the device.
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient okHttpClient, Retrofit retrofit, WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        if (response.body() != null)
                            for (Device device : response.body()) {
                                if (device != null) {
                                    displayInfo(device);
                                    devices.put(device.getId(), device);
                                    progress.dismiss();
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
     * Asks for positions of device id filtered by position id. Each non-null entry is rendered in
     * turn, and because displayPos clears the table first, the last entry is what stays on screen.
     */
    public void fetchPos(long posId, long id) {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient okHttpClient, Retrofit retrofit, WebService service) {
                service.getPositions(id, posId).enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Position>> response) {
                        if (response.body() != null)
                            for (Position position : response.body()) {
                                if (position != null) {
                                    displayPos(position);
                                    progress.dismiss();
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

    //Display retrieved device info
    public void displayInfo(Device device) {
        long deviceId = device.getId();

        // The ids are compared as strings, so an extra of "007" never matches device id 7.
        if (device_id.equals(String.valueOf(deviceId))) {
            String deviceName = device.getName();
            String model = device.getModel();
            String status = device.getStatus();
            String gpsNo = device.getPhone();
            Date lastUpdate = device.getLastUpdate();
            long id = device.getId();
            posId = device.getPositionId();
            // This runs for every poll of the shown device, so positions refresh at the same 5
            // second rate as device info.
            fetchPos(posId, id);

            // hh with a gives 12-hour time; the default locale and time zone apply.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

            TextView disDevice = findViewById(R.id.deviceName);
            disDevice.setText(deviceName);

            TextView vehicleModel = findViewById(R.id.txtDeviceModel);
            vehicleModel.setText(model);

            TextView deviceStatus = findViewById(R.id.txtDeviceStatus);
            deviceStatus.setText(status);

            TextView gpsPhoneNo = findViewById(R.id.txtSimNumber);
            gpsPhoneNo.setText(gpsNo);

            TextView vehicleUpdate = findViewById(R.id.txtLastUpdate);
            // A device that has never reported has no last update.
            if (lastUpdate != null)
                vehicleUpdate.setText(dateFormat.format(lastUpdate));
        }
    }

    private void fetchStops(long deviceId) {
        Calendar myCalendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        isoFormat.setTimeZone(tz);

        // The span runs from local midnight today to local midnight tomorrow, printed in UTC.
        // HOUR_OF_DAY, set last, decides the hour. Example: in a UTC-3 zone, start ends in
        // T03:00:00Z, and end is the next day at 03:00:00Z.
        myCalendar.set(Calendar.HOUR, 0);
        myCalendar.set(Calendar.MINUTE, 0);
        myCalendar.set(Calendar.SECOND, 0);
        myCalendar.set(Calendar.HOUR_OF_DAY, 0);
        final String start = isoFormat.format(myCalendar.getTime());
        myCalendar.add(Calendar.DATE, 1);
        final String end = isoFormat.format(myCalendar.getTime());

        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient okHttpClient, Retrofit retrofit, WebService service) {
                service.getStops(deviceId, start, end)
                        .enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                            @Override
                            public void onSuccess(Response<List<Stops>> response) {

                                if (response.body() != null) {

                                    long stopDuration = 0;

                                    for (Stops stops : response.body()) {
                                        if (stops != null) {
                                            stopDuration += stops.getDuration();
                                        }
                                    }
                                    // The total of today's stops. displayPos reads totalStopDuration,
                                    // so until this response arrives the stop text shows 0 Hr 0 Min.
                                    totalStopDuration = stopDuration;
                                }
                            }
                        });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    //Display position attributes
    public void displayPos(Position position) {
        // The dialog is also dismissed in fetchPos, so any rendered position closes it.
        progress.dismiss();

        Map<String, Object> attributes = position.getAttributes();

        //Clear all views in deviceAttrTable
        deviceAttrTable.removeAllViews();

        //Convert knots to km/h
        double factor = 1.852;
        // For example, 10 knots becomes 18.52 km/h. The 3 km/h threshold below compares this
        // converted value.
        double speed = position.getSpeed() * factor;

        Date CurrentDate = new Date();     //Current Date
        Date FinalDate = position.getFixTime();

        // difference is the fix's age in ms and is negative if the fix time is ahead of the phone
        // clock. Example: 93,784,000 ms splits into 1 day, 2 hours, 3 minutes and 4 seconds.
        long difference = CurrentDate.getTime() - FinalDate.getTime();     //Calculate time different
        long days = (int) (difference / (1000 * 60 * 60 * 24));
        long hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
        long min = (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
        long sec = (int) (difference / 1000) % 60;

        //Display dynamic device attributes
        for (String key : attributes.keySet()) {
            TableRow tr = new TableRow(this);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            // requireNonNull makes a null attribute value throw. The raw toString is the text
            // shown for keys without special formatting.
            String values = Objects.requireNonNull(attributes.get(key)).toString();

            // Distances arrive in meters, so 12345.0 becomes "12.35 km". The decimal separator
            // follows the default locale. The cast needs the value to be a Double.
            if (key.equals("totalDistance")) {
                double Distance = (Double) attributes.get("totalDistance");
                values = String.format("%.2f", (Distance / 1000)) + " km";
            } else if (key.equals("distance")) {
                double Distance = (Double) attributes.get("distance");
                values = String.format("%.2f", (Distance / 1000)) + " km";
            } else if (key.equals("hours")) {
                String hour = Objects.requireNonNull(attributes.get("hours")).toString();
                long conHour = Long.parseLong(hour);
                conHour = conHour / (1000 * 60 * 60);
                values = conHour + " Hr";
            }

            // The stop total is split into whole hours and leftover minutes; 5,400,000 ms gives 1
            // Hr 30 Min. Because this is set inside the loop, a position with no attributes leaves
            // the stop text unchanged.
            String durHours = (totalStopDuration / (1000 * 60 * 60)) + " Hr";
            String durMinutes = (((totalStopDuration) % (1000 * 60 * 60)) / (1000 * 60)) + " Min";

            TextView stopDurationTxt = findViewById(R.id.stopDuration);

            // devices is filled by fetchInfo, and the device for this position must already be in
            // it, or requireNonNull throws. Only an online device at or above 3 km/h with a fix
            // under a minute old (its whole age) shows the moving text; the other cases show the
            // stop duration.
            if (Objects.equals(Objects.requireNonNull(devices.get(position.getDeviceId())).getStatus(), "online") && speed < 3)
                stopDurationTxt.setText((durHours + " " + durMinutes));
            else if (Objects.equals(Objects.requireNonNull(devices.get(position.getDeviceId())).getStatus(), "online") && difference >= 1000 * 60)
                stopDurationTxt.setText((durHours + " " + durMinutes));
            else if (Objects.equals(Objects.requireNonNull(devices.get(position.getDeviceId())).getStatus(), "online") && min < 1) {
                stopDurationTxt.setText(R.string.moving);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(position.getDeviceId())).getStatus(), "unknown")) {
                stopDurationTxt.setText((durHours + " " + durMinutes));
            } else {
                stopDurationTxt.setText((durHours + " " + durMinutes));
            }

            TextView rowKey = new TextView(this);
            rowKey.setText(capitalize(key));
            rowKey.setTextSize(16);
            rowKey.setPadding(0, 0, 0, 5);
            tr.addView(rowKey);

            TextView center = new TextView(this);
            center.setText("  : ");
            center.setPadding(3, 3, 3, 3);
            tr.addView(center);

            TextView rowValue = new TextView(this);
            rowValue.setText(values);
            rowValue.setTextSize(16);
            rowValue.setPadding(0, 0, 0, 5);
            tr.addView(rowValue);

            deviceAttrTable.addView(tr);
        }

        // Each band covers the 60 or 30 degrees around its point. For example, 200 is SW, while
        // 350, negatives and values of 360 or more fall through to N.
        course = position.getCourse();
        if (course >= 15 && course < 75)
            cDirection = "NE";
        else if (course >= 75 && course < 105)
            cDirection = "E";
        else if (course >= 105 && course < 165)
            cDirection = "SE";
        else if (course >= 165 && course < 195)
            cDirection = "S";
        else if (course >= 195 && course < 255)
            cDirection = "SW";
        else if (course >= 255 && course < 285)
            cDirection = "W";
        else if (course >= 285 && course < 345)
            cDirection = "NW";
        else
            cDirection = "N";

        //Display odometer
        if (attributes.containsKey("totalDistance")) {
            // No branch makes the odometer visible again, so once a position without totalDistance
            // hides it, it stays hidden.
            double Distance = (Double) attributes.get("totalDistance");
            String CalcDistance = String.format("%.2f", (Distance / 1000)) + " km";
            OdoMeter.setText(CalcDistance);
        } else {
            OdoMeter.setVisibility(View.GONE);
        }

        TextView vehicleLatitude = findViewById(R.id.txtLat);
        // Five decimal places, formatted with the default locale.
        vehicleLatitude.setText(String.format("%.5f", position.getLatitude()));

        TextView vehicleLongitude = findViewById(R.id.txtLng);
        vehicleLongitude.setText(String.format("%.5f", position.getLongitude()));

        TextView vehicleDirection = findViewById(R.id.txtDirection);
        vehicleDirection.setText(cDirection);

        TextView vehicleAddress = findViewById(R.id.txtAddress);
        vehicleAddress.setText(position.getAddress());
    }

    /**
     * Uppercases only the first character, using the default locale. For example, totalDistance
     * becomes TotalDistance, and null or empty input is returned unchanged.
     */
    public static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }

        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending runnable and message, which ends the polling loop.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
