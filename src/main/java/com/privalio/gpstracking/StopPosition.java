/*
 * Shows one stop position of a device on a map. onCreate reads the device id, name and position id
 * from the Intent, shows a loading dialog and asks for the map. onMapReady stores the map and only
 * then fetches the position, because drawMarker draws on it. For each non-null position returned,
 * drawMarker adds a scaled marker showing speed, fix time and address, centres the camera on it
 * and installs the info-window layout. It then closes the dialog and points the Street View button
 * at that spot. Once the map exists, the layer toggle switches between the normal and hybrid map
 * types.
 */
package com.privalio.gpstracking;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Model.Position;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

public class StopPosition extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady; updateMapType checks for that, and drawMarker is only reached after
     * onMapReady has set it.
     */
    private GoogleMap map;
    public String devicesName, startFrom, endTo, start;
    private ToggleButton streetView, mapLayer;
    private ProgressDialog progress;
    /**
     * Both come from string extras; posId selects the single position that fetchPosition requests.
     */
    private long deviceId, posId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stop_position);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true); //Adding Home Button on Action Bar.
        getSupportActionBar().setDisplayShowHomeEnabled(true); //Adding Home Button on Action Bar.

        streetView = findViewById(R.id.street_view); //Button for Street View
        ImageSpan streetViewIcon = new ImageSpan(this, R.drawable.street_view);
        // ImageSpan only loads the drawable used as the button background; the mapLayer icons
        // below are swapped later in updateMapType.
        streetView.setBackgroundDrawable(streetViewIcon.getDrawable());

        mapLayer = findViewById(R.id.map_layer);//Button of map layer switch.
        ImageSpan mapLayerIcon = new ImageSpan(this, R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(mapLayerIcon.getDrawable());

        // A missing or non-numeric "device_Id" or "posId" extra makes parseLong throw, so the
        // screen fails to open.
        deviceId = Long.parseLong(getIntent().getStringExtra("device_Id"));
        devicesName = getIntent().getStringExtra("name");
        startFrom = getIntent().getStringExtra("startTimeMap");
        endTo = getIntent().getStringExtra("endTimeMap");
        posId = Long.parseLong(getIntent().getStringExtra("posId"));

        // Progress Dialog
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        progress.show();

        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.mapView1);
        if (mapFragment != null) {
            // Without the fragment the map never loads, so no position is fetched and the dialog
            // stays up until the user cancels it.
            mapFragment.getMapAsync(this);
        }

        /// Switch button for Map Layer

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });
    }// End of On Create

    /// Satellite view & Street View.
    private void updateMapType() {
        // Taps that come before onMapReady change nothing on the map.
        if (map == null) {
            return;
        }

        // Checked gives hybrid imagery with the enabled satellite icon; unchecked returns to the
        // normal map with the disabled icon.
        if (mapLayer.isChecked()) {
            ImageSpan satelliteOn = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(satelliteOn.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan satelliteOff = new ImageSpan(Objects.requireNonNull(getApplicationContext()), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(satelliteOff.getDrawable());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(false);
        // The position's marker is drawn on map, so it is fetched once the map is here.
        fetchPosition(deviceId, posId);

        // Traffic is turned off once the map tiles finish loading.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                map.setTrafficEnabled(false);
            }
        });
    }

    // Get Position of Markers
    public void fetchPosition(long deviceId, long positionId) {

        MainApplication app = (MainApplication) getApplication();
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // The request names both the device and the single position id.
                service.getPositions(deviceId, positionId)
                        .enqueue(new WebServiceCallback<List<Position>>(getApplicationContext()) {
                            @Override
                            public void onSuccess(Response<List<Position>> response) {
                                // Each non-null position gets its own marker and moves the camera,
                                // so the last one stays centred.
                                if (response.body() != null)
                                    for (Position position : response.body())
                                        if (position != null)
                                            drawMarker(position);
                            }
                        });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });

    }// End fetchPosition


    //Draw Markers
    public void drawMarker(Position position) {
        // Speed is treated as knots and shown in km/h to one decimal: 5 knots gives 9.26, printed
        // as "9.3".
        double speed = position.getSpeed() * 1.852;

        // A 12-hour clock with an AM/PM marker; no time zone or locale is set, so the defaults
        // apply.
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
        String address;
        // Without a server address, the loading text fills the address line.
        if (position.getAddress() == null) {
            address = getString(R.string.app_loading);
        } else {
            address = position.getAddress();
        }

        final double latitude = position.getLatitude();
        final double longitude = position.getLongitude();
        int height;
        int width;

        // The marker icon is scaled to 80 by 80 pixels without filtering.
        height = 80;
        width = 80;

        BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.event_marker);
        Bitmap b = bitmapdraw.getBitmap();
        Bitmap smallMarker = Bitmap.createScaledBitmap(b, width, height, false);

        //Content of info window
        String popupEvent = getString(R.string.speed) + ": "
                + String.format("%.1f", speed) + " km/h\n" + getString(R.string.last_update) + ": " +
                formatter.format(position.getFixTime()) + "\n" + getString(R.string.address) + ": " + address;

        // The title and snippet carry the text that the info-window adapter below reads back from
        // the marker.
        map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                .title(devicesName)
                .snippet(popupEvent)
                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker)));

        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(14).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Returning a full view from getInfoWindow replaces the default frame, so getInfoContents
        // is not consulted; this adapter is set again for each position drawn and applies to all
        // markers.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Defines the whole InfoWindow
            @Override
            public View getInfoWindow(Marker marker) {

                // Getting view from the layout file view_info
                View v = getLayoutInflater().inflate(R.layout.view_info, null);

                // Getting reference to the TextView to set title
                TextView title = v.findViewById(R.id.title);
                TextView details = v.findViewById(R.id.details);

                // Getting reference to the TextView to set snipet
                title.setText(marker.getTitle());
                details.setText(marker.getSnippet());

                // Returning the view containing InfoWindow contents
                return v;

            }//End defines the InfoWindow

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

        });// End info Popup.

        // The first position drawn closes the loading dialog.
        progress.dismiss();

        // The listener is replaced for each position, so Street View opens at the last one drawn;
        // the coordinates travel as strings.
        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent streetViewIntent = new Intent(getApplicationContext(), StreetViewActivity.class);
                streetViewIntent.putExtra("latitude", String.valueOf(latitude));
                streetViewIntent.putExtra("longitude", String.valueOf(longitude));
                startActivity(streetViewIntent);
            }
        });
    }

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
}
