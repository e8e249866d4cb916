/*
 * Loads every device and one latest position per device through the shared service, then lists the
 * devices that got a fix. The position requests all run at once, and a counter shows the list when
 * the last reply arrives. Row listeners resolve their device when tapped, so they keep working
 * after rows are recycled or filtered. A tap returns the device id to the caller as a result, and
 * a long press opens the tracking screen.
 */
package com.privalio.gpstracking;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Adapter.DeviceListViewAdapter;
import com.privalio.gpstracking.Fragment.MapFragment;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lists the user's devices with their latest positions and filters them by name. Tapping a device
 * shows it on the map; a long press tracks it.
 */
public class DevicesActivity extends AppCompatActivity {

    /**
     * What the rows show; the adapter's filter refills it in place.
     */
    private final List<Device> devices = new ArrayList<>();
    private DeviceListViewAdapter adapter;
    private RecyclerView deviceList;
    /**
     * Counts answered position requests; compared with the device count to know when every reply
     * is in.
     */
    private int loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        deviceList = findViewById(R.id.devices_list);
        // Click handlers are set each time a row view attaches, and they find their device only at
        // tap time through rowDevice. A recycled view therefore always maps to the device now at
        // its position.
        deviceList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View row) {
                        // The caller receives the id as a long extra under "deviceId", with
                        // MapFragment.RESULT_SUCCESS as the result code.
                        Intent result = new Intent().putExtra("deviceId", rowDevice(row).getId());
                        setResult(MapFragment.RESULT_SUCCESS, result);
                        finish();
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View row) {
                        Intent track = new Intent(DevicesActivity.this, TrackDeviceActivity.class);
                        // The tracking screen gets the same id as a String extra, not a long.
                        track.putExtra("deviceId", String.valueOf(rowDevice(row).getId()));
                        startActivity(track);
                        return true;
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        EditText search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter exists only after showDevices, so typing before the list has loaded
                // filters nothing.
                if (adapter != null) {
                    adapter.filter(s.toString());
                }
            }
        });

        fetchDevices();
    }

    private Device rowDevice(View row) {
        // Because the filter refills devices in place, the row's adapter position indexes the same
        // list the adapter shows.
        return devices.get(deviceList.getChildAdapterPosition(row));
    }

    /**
     * Fills each device from its latest position, then lists those that have one, in the server's
     * order.
     */
    private void fetchDevices() {
        MainApplication application = (MainApplication) getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getApplicationContext()) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        final List<Device> all = response.body();
                        // Sends one position request per device, and they overlap. The replies run
                        // on the main thread through MainApplication's callback executor, so
                        // loaded is never bumped from two threads at once.
                        for (final Device device : all) {
                            service.getPositions(device.getId(), device.getPositionId())
                                    .enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                                        @Override
                                        public void onSuccess(Response<List<Position>> response) {
                                            // Each returned position overwrites the previous one's
                                            // values, so if several come back, the last one wins.
                                            for (Position position : response.body()) {
                                                device.setSpeed(position.getSpeed());
                                                device.setFixTime(position.getFixTime());
                                                device.setAddress(position.getAddress());
                                                device.setAttributes(position.getAttributes());
                                                // The status image is computed right after fixTime
                                                // is set, because statusImage reads it for online
                                                // devices.
                                                device.setImageId(statusImage(device));
                                            }
                                            // Pre-increment: with 3 devices the third reply makes
                                            // loaded 3 and shows the list once.
                                            if (++loaded == all.size()) {
                                                showDevices(all);
                                            }
                                        }
                                    });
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

    private void showDevices(List<Device> all) {
        for (Device device : all) {
            // A device whose position request returned nothing keeps a null fix time and is left
            // out of the list.
            if (device.getFixTime() != null) {
                devices.add(device);
            }
        }
        // The adapter gets the same devices list this activity indexes in rowDevice.
        adapter = new DeviceListViewAdapter(this, devices);
        deviceList.setAdapter(adapter);
    }

    /**
     * The status icons of MapFragment's bottom sheet: an online device below 3 km/h, or whose fix is a
     * minute or more old, is static.
     */
    private static int statusImage(Device device) {
        if ("online".equals(device.getStatus())) {
            // Integer division truncates, so a fix 59 seconds old gives 0 minutes and one 60
            // seconds old gives 1.
            long minutes = (System.currentTimeMillis() - device.getFixTime().getTime()) / 60000;
            // Speed is in knots, so 1.852 converts it to km/h. For example, 1.5 knots is 2.78
            // km/h, which is static, while 10 knots with a fresh fix is 18.52 km/h and shows as
            // online.
            return device.getSpeed() * 1.852 < 3 || minutes >= 1 ? R.drawable.ic_static : R.drawable.ic_online;
        }
        // Devices neither online nor unknown, including a null status, get the offline icon.
        return "unknown".equals(device.getStatus()) ? R.drawable.ic_static : R.drawable.ic_offline;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
