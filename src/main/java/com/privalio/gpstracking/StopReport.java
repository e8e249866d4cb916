/*
 * Lists a device's stops for a time range. onCreate reads the device id and range, starts one
 * stops request through MainApplication's asynchronous service and wires the Full View button,
 * then shows the loading dialog. The success callback fills myList, shows a device name and a
 * duration, and attaches stopReportClick. The success path and both failure paths close the
 * dialog. Tapping a stop opens StopPosition with the stop's UTC-formatted bounds and its position
 * id.
 */
package com.privalio.gpstracking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Adapter.StopReportAdapter;
import com.privalio.gpstracking.Model.Report.Stops;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class StopReport extends AppCompatActivity {
    /**
     * The id of this screen's device.
     */
    private long deviceId;
    Context context = this;
    ArrayList<Stops> myList = new ArrayList<>();
    private ListView reportList;
    private ProgressDialog progress;

    /**
     * Static, so the last tapped stop's bounds are shared by every instance and stay set after the
     * screen closes.
     */
    public static String startFrom="", endTo="";
    /**
     * Range bounds exactly as received, passed unchanged to the stops request and to the Full View
     * button.
     */
    public String start, end;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true); //Adding Home Button on Action Bar.
        getSupportActionBar().setDisplayShowHomeEnabled(true); //Adding Home Button on Action Bar.
        getSupportActionBar().setTitle("Relatório de paradas");

        reportList = findViewById(R.id.stopReportView); //Stop report view

        Button fullMap = findViewById(R.id.full_view);

        // A missing or non-numeric "deviceId" extra makes parseLong throw, so the screen fails to
        // open.
        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        start = getIntent().getStringExtra("start"); // To get the from date!
        end = getIntent().getStringExtra("end"); // To get the end date!

        fetchStops();

        // Full View button: the whole range, as ReportActivity does.
        fullMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent drawTrip = new Intent(StopReport.this, DrawTrip.class);
                drawTrip.putExtra("device_Id", String.valueOf(deviceId));
                drawTrip.putExtra("startTimeMap", start);
                drawTrip.putExtra("endTimeMap", end);
                drawTrip.putExtra("name", name);
                startActivity(drawTrip);
            }
        });

        // Progress Dialog
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();
    }// End on create

    // Fetch data Json
    private void fetchStops() {
        Log.e( "Fetch Stop","Fetch Stop");
        MainApplication app = (MainApplication) getApplication();
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getStops(deviceId, start, end)
                        .enqueue(new WebServiceCallback<List<Stops>>(getApplicationContext()) {
                            @Override
                            public void onSuccess(Response<List<Stops>> response) {
                                // The dialog closes on any successful response, including one with
                                // no body, which leaves the list and header unchanged.
                                progress.dismiss();
                                if (response.body() != null){
                                    // Reset for each response; after the loop both hold the last
                                    // non-null stop's values, so the header shows that stop's
                                    // duration and name rather than a total.
                                    long duration = 0; name = null;
                                    for (Stops stops : response.body())
                                        if (stops != null) {
                                        myList.add(stops);
                                        duration = stops.getDuration();
                                        name = stops.getDeviceName();
                                        }

                                    TextView durationTxt = findViewById(R.id.txtStopDuration);
                                    TextView nameTxt = findViewById(R.id.deviceName);
                                    nameTxt.setText(name);
                                        // duration is in milliseconds: 7500000 gives 2 Hr, and
                                        // 300000 / 60000 = 5 Min, shown as "2 Hr 5 Min".
                                        String durHours = (duration / 3600000) + " Hr";
                                        String durMinutes = ((duration % 3600000) / 60000) + " Min";
                                        durationTxt.setText(durHours + " " + durMinutes);

                                        // Every non-null entry was added above, and the list is
                                        // never cleared between responses.
                                        Log.e( "Size", String.valueOf(myList.size()));
                                        reportList.setAdapter(new StopReportAdapter(context, myList));
                                        reportList.setOnItemClickListener(new stopReportClick());
                                    }
                            }

                            @Override
                            public void onFailure(Call<List<Stops>> call, Throwable t) {
                                // Keeps the base callback's handling of a failed request, then
                                // closes the dialog.
                                super.onFailure(call, t);
                                progress.dismiss();
                            }
                        });
            }

            @Override
            public boolean onFailure() {
                // Service setup failed, so no request is sent; closing the dialog leaves an empty
                // list on screen.
                progress.dismiss();
                return false;
            }
        });

    }

    // On Click List of Stops
    private class stopReportClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
            // The adapter's item is cast to Stops, so StopReportAdapter must return the Stops
            // objects it was given.
            Stops stop = (Stops) reportList.getAdapter().getItem(position);

            // The stop's bounds become UTC text with a literal Z, stored in the static fields and
            // sent to StopPosition.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            startFrom = formatter.format(stop.getStartTime());
            endTo = formatter.format(stop.getEndTime());

            // Sent as a string under "posId"; StopPosition parses it back to a long to request
            // that single position.
            long posId = stop.getPositionId();

            Intent stopPoint = new Intent(StopReport.this, StopPosition.class);
            // The name comes from the tapped stop itself, not from the header field.
            stopPoint.putExtra("name", stop.getDeviceName());
            stopPoint.putExtra("device_Id", String.valueOf(deviceId));
            stopPoint.putExtra("startTimeMap", startFrom);
            stopPoint.putExtra("endTimeMap", endTo);
            stopPoint.putExtra("posId", String.valueOf(posId));
            startActivity(stopPoint);
        }

    }// End of Stop List View

    // Back function on action bar.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
