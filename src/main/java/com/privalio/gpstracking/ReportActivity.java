/*
 * Shows a device's trip report for a time range. onCreate reads the device id and range from the
 * launching Intent and shows a loading dialog. It then starts two independent requests through
 * MainApplication's asynchronous service: one for the summary and one for the trip list. The
 * summary callback fills the header fields and closes the dialog, while the trip callback fills
 * the list and attaches tripListClick. The Full View button and a tapped trip both open DrawTrip
 * with the same four extras: the button sends the whole range, and a row sends that trip's own
 * bounds as UTC text.
 */
package com.privalio.gpstracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Adapter.ReportAdapter;
import com.privalio.gpstracking.Model.Report.Summary;
import com.privalio.gpstracking.Model.Report.Trip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class ReportActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The id of this screen's device.
     */
    private long deviceId;
    /**
     * Static, so the last tapped trip's formatted bounds are shared by every instance of this
     * screen and stay set after it closes; they are written only in tripListClick.
     */
    public static String startFrom = "", endTo = "";
    Context context = this;
    /**
     * Trips copied from each trip response, in response order; the adapter is built on this list,
     * so a row position indexes it directly.
     */
    ArrayList<Trip> myList = new ArrayList<>();
    /**
     * Device name from the most recent summary; it stays null until displaySummary runs and is
     * sent to DrawTrip as the "name" extra.
     */
    private String name;
    /**
     * Range bounds exactly as received in the "start" and "end" extras, passed unchanged to both
     * requests and to the Full View button.
     */
    public String start, end;
    private ListView reportList;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_view);

        reportList = findViewById(R.id.txtReportView); //Trip report view

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true); //Adding Home Button on Action Bar.
        getSupportActionBar().setDisplayShowHomeEnabled(true); //Adding Home Button on Action Bar.

        Button fullMap = findViewById(R.id.full_view);

        // The id arrives as a string extra; a missing or non-numeric value makes parseLong throw,
        // so the screen fails to open.
        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        start = getIntent().getStringExtra("start"); // To get the from date!
        end = getIntent().getStringExtra("end"); // To get the end date!

        // Progress Dialog
        progress = new ProgressDialog(this);
        // Only displaySummary (or leaving the screen) dismisses this, so trips arriving alone leave
        // it showing. Being cancelable lets the user close it.
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        // The two requests run independently, so their callbacks may return in either order;
        // nothing here waits for one before the other.
        fetchSummary();
        fetchTrip();

        // Full View button
        fullMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent drawTrip = new Intent(ReportActivity.this, DrawTrip.class);
                // The id goes out as a string under "device_Id", a different key from the
                // "deviceId" this screen reads.
                drawTrip.putExtra("device_Id", String.valueOf(deviceId));
                drawTrip.putExtra("startTimeMap", start);
                drawTrip.putExtra("endTimeMap", end);
                // name is still null if no summary has arrived before the tap.
                drawTrip.putExtra("name", name);
                startActivity(drawTrip);
            }
        });
    }

    // Fetch trip Json data.
    private void fetchTrip() {
        MainApplication app = (MainApplication) getApplication();
        // getServiceAsync hands over the client, Retrofit instance and WebService once they are
        // ready, so the request can only be built inside onServiceReady.
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getTrip(deviceId, start, end)
                        .enqueue(new WebServiceCallback<List<Trip>>(getApplicationContext()) {
                            @Override
                            public void onSuccess(Response<List<Trip>> response) {
                                List<Trip> reportSet = response.body();

                                // A missing body lists no trips.
                                for (int i = 0; reportSet != null && i < reportSet.size(); i++) {
                                    // Each server trip is copied field by field into a fresh Trip,
                                    // so only the addresses, times, distance, speeds and duration
                                    // reach the list.
                                    Trip trip = new Trip();

                                    long Distance = reportSet.get(i).getDistance();
                                    long avgSpeed = reportSet.get(i).getAverageSpeed();
                                    long maxSpeed = reportSet.get(i).getMaxSpeed();
                                    long duration = reportSet.get(i).getDuration();

                                    trip.setStartAddress(reportSet.get(i).getStartAddress());
                                    trip.setEndAddress(reportSet.get(i).getEndAddress());
                                    trip.setStartTime(reportSet.get(i).getStartTime());
                                    trip.setEndTime(reportSet.get(i).getEndTime());
                                    trip.setDistance(Distance);
                                    trip.setAverageSpeed(avgSpeed);
                                    trip.setMaxSpeed(maxSpeed);
                                    trip.setDuration(duration);

                                    myList.add(trip);
                                }

                                // A new adapter over the whole accumulated list replaces any
                                // earlier one on each response.
                                reportList.setAdapter(new ReportAdapter(context, myList));
                                reportList.setOnItemClickListener(new tripListClick());
                            }
                        });
            }

            @Override
            public boolean onFailure() {
                // When the service cannot be set up, no trip request is sent and the list stays
                // empty.
                return false;
            }
        });
    }// End fetchTrip

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes myList, the list the adapter was built on; the toast text comes
        // from Trip's toString.
        final Toast toast = Toast.makeText(getApplicationContext(), "Item " + (position + 1) + ": " + myList.get(position), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }//End List item click

    // Fetch Summary Json data.
    public void fetchSummary() {

        MainApplication app = (MainApplication) getApplication();
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getSummary(deviceId, start, end)
                        .enqueue(new WebServiceCallback<List<Summary>>(getApplicationContext()) {
                            @Override
                            public void onSuccess(Response<List<Summary>> response) {
                                // A missing body shows nothing; otherwise each non-null summary is
                                // displayed in turn, so the last one's values stay on screen.
                                if (response.body() != null)
                                    for (Summary summary : response.body())
                                        if (summary != null)
                                            displaySummary(summary);
                            }
                        });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });

    }// End fetchSummary

    // View Summary of Distance, Avg Speed, Max Speed & Engine Hour
    private void displaySummary(Summary summary) {
        // The dialog closes as soon as any summary arrives, even if the trip list is still
        // loading; dismissing an already closed dialog does nothing.
        progress.dismiss();

        long Distance = summary.getDistance();
        long avgSpeed = summary.getAverageSpeed();
        long maxSpeed = summary.getMaxSpeed();
        long engineHours = summary.getEngineHours();

        //Conversion :
        // To get 2 decimal place.
        float bSpeed = Math.round(((float) (maxSpeed * 1.852)) * 100);
        String convertMaxSpeed = (bSpeed / 100) + " Km/hr";
        float bAvgSpeed = Math.round(((float) (avgSpeed * 1.852)) * 100);
        String convertAvgSpeed = (bAvgSpeed / 100) + " Km/hr";
        // Distance is taken as metres and divided as a long, so the kilometres are truncated:
        // 12999 gives "12 Km".
        String CalcDistance = (Distance / 1000) + " Km";
        // engineHours is in milliseconds, split into whole hours and the leftover whole minutes:
        // 5430000 gives 1hr, and 1830000 / 60000 = 30, shown as "1hr 30Min".
        String hours = (engineHours / 3600000) + "hr";
        String minutes = ((engineHours % 3600000) / 60000) + "Min";
        String totalHour = hours + " " + minutes;

        // Kept for the Full View button and trip rows, which send it to DrawTrip.
        name = summary.getDeviceName();
        TextView deviceName = findViewById(R.id.deviceName);
        deviceName.setText(summary.getDeviceName());

        TextView deviceAvgSpeed = findViewById(R.id.txtAvgSpeed);
        deviceAvgSpeed.setText(convertAvgSpeed);

        TextView deviceMaxSpeed = findViewById(R.id.txtMaxSpeed);
        deviceMaxSpeed.setText(convertMaxSpeed);

        TextView deviceDistance = findViewById(R.id.txtDistance);
        deviceDistance.setText(CalcDistance);

        TextView deviceEngine = findViewById(R.id.txtEngineHr);
        deviceEngine.setText(totalHour);
    }// End Summary view.

    // On Click List of Trips
    private class tripListClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
            // The adapter's item is cast to Trip, so ReportAdapter must return the Trip objects it
            // was given.
            Trip trip = (Trip) reportList.getAdapter().getItem(position);

            // The pattern uses a 24-hour clock and a literal Z, so a trip's bounds go to DrawTrip
            // as UTC text under the same keys the Full View button uses.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            startFrom = formatter.format(trip.getStartTime());
            endTo = formatter.format(trip.getEndTime());

            Intent drawTrip = new Intent(ReportActivity.this, DrawTrip.class);
            drawTrip.putExtra("name", name);
            drawTrip.putExtra("device_Id", String.valueOf(deviceId));
            drawTrip.putExtra("startTimeMap", startFrom);
            drawTrip.putExtra("endTimeMap", endTo);
            startActivity(drawTrip);
        }

    }// End of Trip List View

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen rather than navigating to a declared parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window when the screen ends while
        // still loading.
        progress.dismiss();
        super.onDestroy();
    }
}
