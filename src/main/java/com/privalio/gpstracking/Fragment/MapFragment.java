/*
 * Shows the user's tracked devices as markers on a Google map and keeps them moving from a live
 * WebSocket stream. Once onCreateView's async map request reaches onMapReady, the map is
 * configured and createWebSocket loads the device list over the REST service and then opens the
 * socket. Each socket message is posted to the main thread, where handleMessage merges it into the
 * devices, positions and markers arrays, all keyed by device id. The fields device_id and track
 * hold the current selection, which drives the camera, the bottom sheet and the toolbar buttons. A
 * local broadcast receiver writes new notification tokens into the user's attributes with a PUT,
 * and lost connections end in retryDialog.
 */
package com.privalio.gpstracking.Fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.AboutActivity;
import com.privalio.gpstracking.DevicesActivity;
import com.privalio.gpstracking.DevicesInfoActivity;
import com.privalio.gpstracking.Dialog.ChangePassword;
import com.privalio.gpstracking.Dialog.ReportConfigure;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.LoginActivity;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Server;
import com.privalio.gpstracking.Model.Update;
import com.privalio.gpstracking.Model.User;
import com.privalio.gpstracking.R;
import com.privalio.gpstracking.StreetViewActivity;
import com.privalio.gpstracking.Utils.PermissionUtils;
import com.privalio.gpstracking.WebViewActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * The fragment registers itself with SupportMapFragment.getMapAsync, so onMapReady receives the
 * map. Most map-touching code assumes that has already happened.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Request code for the fine-location request made in onMapReady when the permission is not yet
     * granted.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Null until onMapReady stores it. checkReady and updateMapType test for null; moveCamera,
     * FocusDevice and handleMessage call it directly.
     */
    private GoogleMap map;
    private ToggleButton traffic;
    private ToggleButton mapLayer;
    /**
     * When true, each position in an incoming batch recenters the camera on device_id through
     * moveCamera. It is set together with device_id on every selection and cleared on map taps and
     * resetMap.
     */
    private Boolean track = false;
    /**
     * Created with the fragment on the main thread, so work posted to it from OkHttp threads, such
     * as handleMessage and reconnection, runs on the UI thread.
     */
    private Handler handler = new Handler();
    private ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Latest device record per id, filled from the REST device list and from the devices in each
     * socket message.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Latest position per device id. An entry is written only after the matching marker has been
     * created or updated.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * One marker per device id. markersList holds the same markers for computing bounds.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    private LongSparseArray<Marker> markersTitle = new LongSparseArray<>();
    /**
     * Current socket. Each createWebSocket run assigns a new one, and logout and onDestroy cancel
     * it.
     */
    private WebSocket webSocket;
    private View dialogView;
    /**
     * Created once in onCreateView and reused by every retryDialog run, which sets its message and
     * buttons again each time.
     */
    private AlertDialog.Builder builder;
    /**
     * Last connection-lost dialog, kept so a newer one can dismiss it and its Retry button can
     * close it.
     */
    private AlertDialog alert;
    private FragmentTransaction fragmentTransaction;
    private ReportConfigure reportConfigure;
    private ChangePassword changePassword;
    private SendDeviceCommand sendDeviceCommand;
    private ProgressDialog progress;
    private LocalBroadcastManager broadcastManager;
    /**
     * Id of the selected device, with 0 meaning none. Every device-specific button and
     * updateBottomSheetContent check it before looking anything up.
     */
    private long device_id;
    private View bottomSheet;
    /**
     * Controls the bottom sheet. It is hidden while nothing is selected and expanded on each
     * selection.
     */
    private BottomSheetBehavior behavior;
    private ImageView statusImage;
    /**
     * Broadcast in onStart. EVENT_TOKEN is the action the receiver listens for, and KEY_TOKEN
     * names the token extra it reads.
     */
    public static final String EVENT_LOGIN = "eventLogin";
    public static final String EVENT_TOKEN = "eventToken";
    public static final String KEY_TOKEN = "keyToken";
    private ToggleButton suporte;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Markers in creation order, used to build the bounds that fit every device on screen in
     * resetMap and after each new marker.
     */
    private List<Marker> markersList = new ArrayList<>();
    /**
     * Drawable id looked up by name in handleMessage. It is 0 when no drawable has that name and
     * keeps its last value between calls.
     */
    private int customIcon;
    /**
     * REQUEST_DEVICE tags the DevicesActivity launch, and onActivityResult acts only when the
     * result code equals RESULT_SUCCESS.
     */
    public static final int REQUEST_DEVICE = 1;
    public static final int RESULT_SUCCESS = 1;

    private ImageView imgIgnitionStatus;
    private ImageView imgBlockedStatus;
    private ImageView imgMotionStatus;
    private ImageView imgBatteryStatus;
    private TextView txtBatteryPercent;
    private TextView txtSpeedPercent;
    private ImageView ivAddressView;


    /**
     * Fused location client created in onCreate from the hosting activity.
     */
    private FusedLocationProviderClient fusedLocationClient;

    Location current = new Location("");

    /**
     * Receives a notification token, merges it into the user's comma-separated notificationTokens
     * attribute, then sends the whole user record back to the server. The request is sent whenever
     * a user with attributes exists, even if the token was already listed. Nothing happens while
     * getUser returns null or the user has no attributes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String token = intent.getStringExtra(KEY_TOKEN);
            MainApplication mainApplication = (MainApplication) getActivity().getApplication();
            User user = mainApplication.getUser();
            if (user != null && user.getAttributes() != null) {
                Map<String, Object> attributes = user.getAttributes();
                // String.valueOf turns a missing key into the text "null", and the split pattern
                // also strips spaces around commas. For example, "a, b" becomes [a, b], so token
                // "b" counts as present.
                List<String> checkTokenExist = Arrays.asList(String.valueOf(attributes.get("notificationTokens")).split("\\s*,\\s*"));
                if (!checkTokenExist.contains(token)) {
                    if (attributes.containsKey("notificationTokens")) {
                        // Skips appending when the stored value is exactly this token.
                        if (!attributes.get("notificationTokens").equals(token)) {
                            // Appends with a comma. For example, "a,b" with token "c" becomes
                            // "a,b,c". The map returned by getAttributes is changed in place.
                            attributes.put("notificationTokens", attributes.get("notificationTokens") + "," + token);
                        }
                    } else {
                        // With no stored tokens, the new token becomes the only value.
                        attributes.put("notificationTokens", token);
                    }
                }
                //obj attributes
                JSONObject attributeJson = new JSONObject();
                // Copies each attribute into a JSONObject. JSONObject.wrap converts nested maps,
                // collections and arrays into JSON values.
                for (Map.Entry<?, ?> entry : attributes.entrySet()) {
                    String key = (String) entry.getKey();
                    if (key == null) {
                        // A null key aborts onReceive here, so no request is sent.
                        throw new NullPointerException("key == null");
                    }
                    try {
                        attributeJson.put(key, JSONObject.wrap(entry.getValue()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //obj user
                JSONObject jsonObject = new JSONObject();
                // Writes every user field, so the PUT body carries the full user record and not
                // only the changed attributes. A JSONException stops filling at the failing field
                // but does not stop the request.
                try {
                    jsonObject.put("id", user.getId());
                    jsonObject.put("name", user.getName());
                    jsonObject.put("email", user.getEmail());
                    jsonObject.put("attributes", attributeJson);
                    jsonObject.put("login", user.getLogin());
                    jsonObject.put("phone", user.getPhone());
                    jsonObject.put("readonly", user.getReadonly());
                    jsonObject.put("administrator", user.getAdministrator());
                    jsonObject.put("map", null);
                    jsonObject.put("latitude", user.getLatitude());
                    jsonObject.put("longitude", user.getLongitude());
                    jsonObject.put("zoom", user.getZoom());
                    jsonObject.put("twelveHourFormat", user.getTwelveHourFormat());
                    jsonObject.put("coordinateFormat", user.getCoordinateFormat());
                    jsonObject.put("disabled", user.isDisabled());
                    jsonObject.put("expirationTime", user.getExpirationTime());
                    jsonObject.put("deviceLimit", user.getDeviceLimit());
                    jsonObject.put("userLimit", user.getUserLimit());
                    jsonObject.put("deviceReadonly", user.isDeviceReadonly());
                    jsonObject.put("token", user.getToken());
                    jsonObject.put("limitCommands", user.isLimitCommands());
                    jsonObject.put("poiLayer", user.getPoiLayer());
                    jsonObject.put("password", user.getPassword());
                    jsonObject.put("telegram", user.getTelegram());
                    jsonObject.put("whatsapp", user.getWhatsapp());
                    jsonObject.put("photo", user.getPhoto());
                    jsonObject.put("groupId", user.getGroupId());
                    jsonObject.put("recoverpwd", user.getRecoverpwd());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Server URL, email and password all come from the APP_PREF preferences. If no url
                // is stored, the request path starts with the text "null".
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                // The target is the user resource, for example base + "/api/users/7" for user id
                // 7.
                String Url = sharedPreferences.getString("url", null) + "/api/users/" + user.getId();
                OkHttpClient client = new OkHttpClient();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(jsonObject.toString(), JSON);
                // HTTP Basic credentials built from the stored email and password.
                String credential = Credentials.basic(sharedPreferences.getString("email", null), sharedPreferences.getString("password", null));
                Request request = new Request.Builder()
                        .url(Url)
                        .put(body)
                        .header("Authorization", credential)
                        .build();
                Call call = client.newCall(request);
                // The call is asynchronous, and its callbacks run on OkHttp threads. The response
                // body is read only to consume it, and failures are printed.
                call.enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, final Response response) {
                        try {
                            // string() reads the body fully and closes it.
                            response.body().string();
                        } catch (IOException e) {
                            System.out.println("Exception caught" + e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        System.out.println("Falha" + e.getMessage());
                    }
                });
            }

        }
    };

    /**
     * Runs before any view exists. It prepares the broadcast manager that onStart and onStop use,
     * creates and loads the banner that onCreateView attaches, starts the server-settings task and
     * begins loading the interstitial.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //send token
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());

        //ads
        AudienceNetworkAds.initialize(getActivity());
        // The banner is built here and added to banner_container in onCreateView. onDestroy
        // destroys it.
        adView = new AdView(getActivity(), "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adView.loadAd();
        // Fetches the server's settings in the background and stores ui.hidePositionAttributes.
        AsyncTaskServer asyncTaskServer = new AsyncTaskServer();
        asyncTaskServer.execute();
        loadInterstitialAd();
    }

    /**
     * Creates the interstitial and loads it asynchronously. The listener shows it as soon as it
     * loads, so no other call displays it. onDestroy releases it.
     */
    private void loadInterstitialAd() {
        // Instantiate an InterstitialAd object.
        interstitialAd = new InterstitialAd(getActivity(), "YOUR_INTERSTITIAL_PLACEMENT_ID");

        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e("Ad", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e("Ad", "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("Ad", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            // Displays the interstitial right away on load, so each load started in onCreate leads
            // straight to a full-screen ad.
            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d("Ad", "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d("Ad", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d("Ad", "Interstitial ad impression logged!");
            }
        };

        // The listener is attached through the load config, so every callback above belongs to
        // this load.
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        MainApplication mainApplication = (MainApplication) getActivity().getApplication();
        User user = mainApplication.getUser();
        MenuItem item = menu.findItem(R.id.change_password);
        // The password change entry is hidden for read-only users. getUser must already return a
        // user here.
        if (user.getReadonly()) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }
    }


    /**
     * Looks up the overlay buttons and status views, requests the map asynchronously, sets the
     * button icons and click handlers, and shows the loading dialog. The dialog stays up until a
     * position arrives, the camera moves or a connection step fails. The bottom sheet starts
     * hidden until a device is selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        traffic = v.findViewById(R.id.layer_traffic);
        mapLayer = v.findViewById(R.id.map_layer);
        ToggleButton reset_map = v.findViewById(R.id.reset_map);
        statusImage = v.findViewById(R.id.status_image);
        ToggleButton moreInfo = v.findViewById(R.id.device_info);
        ToggleButton streetView = v.findViewById(R.id.street_view);
        ToggleButton direction = v.findViewById(R.id.direction);
        ToggleButton send_command = v.findViewById(R.id.send_command);

        imgIgnitionStatus = v.findViewById(R.id.imgIgnitionStatus);
        imgBlockedStatus = v.findViewById(R.id.imgBlockedStatus);
        imgMotionStatus = v.findViewById(R.id.imgMotionStatus);
        imgBatteryStatus = v.findViewById(R.id.imgBatteryStatus);
        txtBatteryPercent = v.findViewById(R.id.txtBatteryPercent);
        txtSpeedPercent = v.findViewById(R.id.txtSpeedPercent);
        ivAddressView = v.findViewById(R.id.ivAddress);

        // The map is a child fragment, and getMapAsync calls onMapReady later, which opens the
        // socket. If the child is missing, no map or data is ever loaded.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        dialogView = inflater.inflate(R.layout.view_settings, null);

        // ImageSpan is used only to load each drawable for a button background.
        ImageSpan imageSpan = new ImageSpan(requireContext(), R.drawable.traffic_lightd);
        mapLayer.setBackgroundDrawable(imageSpan.getDrawable());

        // This replaces the background set just above, so mapLayer starts with this drawable.
        ImageSpan satelliteImage = new ImageSpan(getContext(), R.drawable.seekbar_style);
        mapLayer.setBackgroundDrawable(satelliteImage.getDrawable());

        ImageSpan imageReset = new ImageSpan(getContext(), R.drawable.refresh);
        reset_map.setBackgroundDrawable(imageReset.getDrawable());

        ImageSpan moreInfoImage = new ImageSpan(getContext(), R.drawable.ic_info);
        moreInfo.setBackgroundDrawable(moreInfoImage.getDrawable());

        ImageSpan directionImage = new ImageSpan(getContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(directionImage.getDrawable());

        ImageSpan sendCommandImage = new ImageSpan(getContext(), R.drawable.ic_command);
        send_command.setBackgroundDrawable(sendCommandImage.getDrawable());

        ImageSpan streetViewImage = new ImageSpan(getContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(streetViewImage.getDrawable());

        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a selection, the same prompt as the other device buttons asks the user
                // to pick a device.
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device)
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {
                    Intent streetView = new Intent(getActivity(), StreetViewActivity.class);
                    // The coordinates come from the stored position of the selected device and are
                    // passed as strings. requireNonNull throws if that device has no stored
                    // position.
                    streetView.putExtra("latitude" , String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLatitude()));
                    streetView.putExtra("longitude", String.valueOf(Objects.requireNonNull(positions.get(device_id)).getLongitude()));
                    startActivity(streetView);
                }
            }
        });

        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the info only once a device is selected.
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                    builder.setMessage(R.string.please_select_device)
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(R.string.select_device);
                    alert.show();
                } else {
                    Intent info = new Intent(getContext(), DevicesInfoActivity.class);
                    // The device id is passed as a string extra.
                    info.putExtra("deviceId", String.valueOf(device_id));
                    startActivity(info);
                }
            }
        });

        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device)
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {
                    // Builds a directions URL whose destination is "lat,lng" from the selected
                    // marker's current position, which can be partway through a move animation.
                    // The empty path segment gives a trailing slash after "dir".
                    final Uri.Builder builder = new Uri.Builder()
                            .scheme("https")
                            .authority("www.google.com")
                            .appendPath("maps")
                            .appendPath("dir")
                            .appendPath("")
                            .appendQueryParameter("api", "1")
                            .appendQueryParameter("destination", Objects.requireNonNull(markers.get(device_id)).getPosition().latitude + "," + Objects.requireNonNull(markers.get(device_id)).getPosition().longitude);

                    startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
                }
            }
        });
        reset_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetMap();
            }
        });

        //send command
        send_command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device)
                            .setCancelable(false)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {
                    Bundle bundle = new Bundle();
                    // The dialog reads the id from its arguments as a string under the key
                    // "deviceID".
                    bundle.putString("deviceID", String.valueOf(device_id));
                    // The dialog is shown through the activity's framework FragmentManager,
                    // matching the android.app FragmentTransaction type of this field.
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    sendDeviceCommand = new SendDeviceCommand();
                    sendDeviceCommand.setArguments(bundle);
                    sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
                }
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });
        // Shown straight away and cancelable. handleMessage, moveCamera, the socket callbacks and
        // the failure paths dismiss it.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        // Shared builder for retryDialog.
        builder = new AlertDialog.Builder(getContext());
        progress.show();
        bottomSheet = v.findViewById(R.id.bottom_sheet);
        // The sheet peeks at 200 px, can be hidden, and starts hidden.
        behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(200);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        LinearLayout adContainer = v.findViewById(R.id.banner_container);
        // Attaches the banner created in onCreate.
        adContainer.addView(adView);

        //onclick traffic
        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTraffic();
            }
        });

        return v;
    }

    /**
     * Each handled item returns true to consume the selection, and unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_about:
                Intent profile = new Intent(getContext(), AboutActivity.class);
                startActivity(profile);
                return true;
            case R.id.action_devices:
                Intent devices = new Intent(getContext(), DevicesActivity.class);
                // The chosen device comes back in onActivityResult under REQUEST_DEVICE.
                startActivityForResult(devices, REQUEST_DEVICE);
                return true;
            case R.id.action_logout:
                // Logout clears the authenticated flag and the stored password but keeps the
                // stored email and url. It then cancels the socket, removes the service, finishes
                // the activity and opens the login screen.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                if (webSocket != null) {
                    webSocket.cancel();
                }
                ((MainApplication) requireActivity().getApplication()).removeService();
                getActivity().finish();
                startActivity(new Intent(getContext(), LoginActivity.class));
                return true;
            case R.id.action_report:
                // The report dialog needs a selected device. Its prompt texts are fixed strings
                // here, not resources.
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Selecione o dispositivo")
                            .setCancelable(false)
                            .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Selecione o veículo");
                    alert.show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("deviceID", String.valueOf(device_id));
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    reportConfigure = new ReportConfigure();
                    reportConfigure.setArguments(bundle);
                    reportConfigure.show(fragmentTransaction, "Report_Configure");
                }

                return true;
            case R.id.change_password:
                // The password dialog gets an empty argument bundle.
                Bundle bundle = new Bundle();
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(bundle);
                changePassword.show(fragmentTransaction, "Mudar senha");
                return true;
            case R.id.pro_version:
                // Opens a prefilled support chat link with whichever app handles the URL.
                String url = "https://wa.me/15550100000?text=Ola,%20estou%20precisando%20de%20suporte%20para%20sistema";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                return true;
            case R.id.web_view:
                intent = new Intent(getContext(), WebViewActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Called from onMapReady, so traffic starts in the toggle's initial state. A toast confirms
     * only enabling, and the icon tracks the state both ways.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            // if googleMap isn't initialized: return
            return;
        }
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(getContext(), "Tráfego habilitado", Toast.LENGTH_SHORT).show();
            ImageSpan imageSpan = new ImageSpan(requireContext(), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        } else {
            map.setTrafficEnabled(false);
            ImageSpan imageSpan = new ImageSpan(requireContext(), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(imageSpan.getDrawable());
        }
    }

    /**
     * Shows a toast and returns false while onMapReady has not yet stored the map.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // Toggles between hybrid (satellite) and normal map type
    private void updateMapType() {
        // Unlike updateTraffic, this returns silently when the map is not ready.
        if (map == null) return;
        if (mapLayer.isChecked()) {
            ImageSpan satelliteImage = new ImageSpan(requireContext(), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(satelliteImage.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan popupLayer = new ImageSpan(requireContext(), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(popupLayer.getDrawable());
        }
    }

    /**
     * Recenters on the given device but keeps the current zoom, so tracking does not reset the
     * user's zoom. The loading dialog is dismissed on both branches, and an empty position cache
     * only shows a toast.
     */
    private void moveCamera(long id) {
        if (!positions.isEmpty()) {
            Position position = positions.get(id);
            float zoom = map.getCameraPosition().zoom;
            CameraPosition cameraPosition = null;
            if (position != null) {
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(zoom)
                        .build();
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();
        } else {
            Toast.makeText(getContext(), "Sem dados", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }

    }

    /**
     * Selects a device from outside the fragment. It does nothing until a position for that device
     * is known. Zoom 18 equals the maximum zoom set in onMapReady.
     */
    public void FocusDevice(long deviceId) {
        Position position = positions.get(deviceId);
        Log.e("Position", String.valueOf(positions.size()));
        if (position != null) {
            device_id = deviceId;
            track = true;
            updateBottomSheetContent();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude()))
                    .zoom(18)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEVICE && resultCode == RESULT_SUCCESS) {
            // The id is read as a long extra defaulting to 0, so a missing extra looks up id 0 and
            // normally finds no position.
            long deviceId = data.getLongExtra("deviceId", 0);
            Position position = positions.get(deviceId);
            if (position != null) {
                device_id = deviceId;
                track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(18)
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * The map is stored before updateTraffic, which checks it. The location layer is turned on
     * only when fine location is already granted; otherwise a request is made. The socket is
     * opened last, so incoming markers land on a configured map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        updateTraffic();
        map.setMaxZoomPreference(18);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);

        //myloc
        UiSettings mUiSettings = map.getUiSettings();
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            mUiSettings.setMyLocationButtonEnabled(true);
        } else {
            // Show rationale and request permission.
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    Manifest.permission.ACCESS_FINE_LOCATION, false);
        }

        // The tag holds the device id that handleMessage sets on each marker. Returning true stops
        // the default marker handling, so the info window is opened explicitly and the camera
        // moves to zoom 14.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                device_id = (long) marker.getTag();
                track = true;
                marker.showInfoWindow();
                updateBottomSheetContent();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
                        .zoom(14)
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                return true;
            }
        });
        // A tap on empty map clears the selection and stops tracking.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                device_id = 0;
                track = false;
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        createWebSocket();
    }

    /**
     * Clears the selection and fits every marker with 200 px padding. The animation is deferred to
     * the map-loaded callback, which replaces any such callback set before, including the one
     * handleMessage sets.
     */
    private void resetMap() {
        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m : markersList) {
                builder.include(m.getPosition());
            }
            int padding = 200; // offset from edges of the map in pixels
            LatLngBounds bounds = builder.build();
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });
            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fills the bottom sheet for device_id, which needs entries in both positions and devices for
     * that id. It runs on selection and after each stored fix. With nothing selected (0), it
     * changes nothing.
     */
    private void updateBottomSheetContent() {
        if (device_id != 0) {
            // hh with the a marker gives a 12-hour clock, for example "05-03-2024 02:07:09 PM".
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            double factor = 1.852;
            // Speed is scaled by 1.852 before both the 3 km/h test and the km/h label. For
            // example, 10 becomes 18.52.
            double fSpeed = Objects.requireNonNull(positions.get(device_id)).getSpeed() * factor;
            Date CurrentDate = new Date();
            Date FinalDate = Objects.requireNonNull(positions.get(device_id)).getFixTime();
            // Age of the fix in ms. For example, 3,725,000 ms gives 0 days, 1 hour, 2 minutes and
            // 5 seconds, shown as "1 Hr 2 Min 5 Seg".
            long difference = CurrentDate.getTime() - FinalDate.getTime();
            long days = (int) (difference / (1000 * 60 * 60 * 24));
            long hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            long min = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            long sec = (int) (difference / 1000) % 60;
            String strDays = Long.toString(days);
            String strHours = Long.toString(hours);
            String strMinutes = Long.toString(min);
            String strSeconds = Long.toString(sec);
            String timeDiff = "";
            // Hours are shown only when there are no days and hours is nonzero. Any age of a day
            // or more uses the full form.
            if (days == 0 && hours != 0) {
                timeDiff = strHours + " Hr " + strMinutes + " Min " + strSeconds + " Seg ";
            } else if (days == 0) {
                timeDiff = strMinutes + " Min " + strSeconds + " Seg ";
            } else {
                timeDiff = strDays + " Dias " + strHours + " Hr " + strMinutes + " Min " + strSeconds + " Seg ";
            }
            String status;
            // Branch order matters: the first match wins, so a slow online device is static
            // whatever its fix age, and a fix a minute old or more (its whole age) is static.
            if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && fSpeed < 3) {
                status = getString(R.string.static_txt) + " " + timeDiff;
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && difference >= 1000 * 60) {
                status = getString(R.string.static_txt) + " " + timeDiff;
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "online") && min < 1) {
                status = getString(R.string.moving) + " "+String.format("%.1f", fSpeed) + " km/h";
                statusImage.setImageResource(R.drawable.ic_online);
            } else if (Objects.equals(Objects.requireNonNull(devices.get(device_id)).getStatus(), "unknown")) {
                status = getString(R.string.unknown) + " " + timeDiff;
                statusImage.setImageResource(R.drawable.ic_static);
            } else {
                status = getString(R.string.offline) + " " + timeDiff;
                statusImage.setImageResource(R.drawable.ic_offline);
            }
            String address;
            TextView addressView = bottomSheet.findViewById(R.id.address);
            // With no address, the address text and its icon are hidden, and the not-found text is
            // set but not visible.
            if (Objects.requireNonNull(positions.get(device_id)).getAddress() == null) {
                addressView.setVisibility(View.GONE);
                address = getString(R.string.address_not_found);
                ivAddressView.setVisibility(View.GONE);

            } else {
                ivAddressView.setVisibility(View.VISIBLE);
                addressView.setVisibility(View.VISIBLE);
                address = Objects.requireNonNull(positions.get(device_id)).getAddress();
            }

            // Attribute flags are compared through their text, so both a Boolean true and the
            // string "true" count as on.
            Map<String, Object> mAttributes = positions.get(device_id).getAttributes();

            if (mAttributes.containsKey("ignition")) {
                if (mAttributes.get("ignition").toString().equals("true")) {
                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_on_24));
                } else {
                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
                }
            } else {
                imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
            }

            if (mAttributes.containsKey("blocked")) {
                if (mAttributes.get("blocked").toString().equals("true")) {
                    imgBlockedStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_blocked_on));
                } else {
                    imgBlockedStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_blocked_off));
                }
            } else {
                imgBlockedStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_blocked_off));
            }


            if (mAttributes.containsKey("motion")) {
                if (mAttributes.get("motion").toString().equals("true")) {
                    imgMotionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_movimento_on));
                } else {
                    imgMotionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_movimento_off));
                }
            } else {
                imgMotionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_movimento_off));
            }

            // A missing charge attribute gets a third icon, separate from the one for charge
            // false.
            if (mAttributes.containsKey("charge")) {
                if (String.valueOf(mAttributes.get("charge")).equals("true")) {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_full_24));
                } else {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charge));
                }
            } else {
                imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_not_charge));
            }


            if (mAttributes.containsKey("battery")) {
                // The value is printed as stored: 87 gives "87%" and 87.0 gives "87.0%". A missing
                // value shows "0%".
                txtBatteryPercent.setText(mAttributes.get("battery") + "%");
            } else {
                txtBatteryPercent.setText("0%");
            }

            TextView deviceName = bottomSheet.findViewById(R.id.device_name);
            deviceName.setText(Objects.requireNonNull(devices.get(device_id)).getName());
            TextView statusView = bottomSheet.findViewById(R.id.status);
            statusView.setText(status);
            addressView.setText(address);
            TextView lastUpdate = bottomSheet.findViewById(R.id.last_update);
            // The last-update time is the position's fix time, not the time the message arrived.
            lastUpdate.setText(getString(R.string.last_update) + " : " + simpleDateFormat.format(FinalDate));
        }
    }

    /**
     * Parses one socket message with Jackson. Devices are merged first, so positions in the same
     * message can find their device. Each position then moves or creates its device's marker,
     * refreshes the bottom sheet and dismisses the loading dialog. Positions for unknown devices
     * are dropped without being stored.
     */
    private void handleMessage(final String response) throws IOException {
        Update update = objectMapper.readValue(response, Update.class);
        if (update != null && update.devices != null) {
            for (Device device : update.devices) {
                devices.put(device.getId(), device);
            }
        }

        if (update != null && update.positions != null) {
            for (Position position : update.positions) {

                // track is set only for a device with a stored position, so the lookup finds one.
                // The camera goes to that stored fix, which is the previous one until the new
                // position is stored below. A stored latitude of exactly 0.0 skips recentering.
                if (track && Objects.requireNonNull(positions.get(device_id)).getLatitude() != 0.0) {
                    moveCamera(device_id);
                }

                long deviceId = position.getDeviceId();
                if (devices.containsKey(deviceId)) {
                    LatLng location = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = this.markers.get(deviceId);
                    Marker markerTitle = this.markersTitle.get(deviceId);
                    double factor = 1.852;
                    double fSpeed = position.getSpeed() * factor;
                    Date CurrentDate = new Date();
                    Date FinalDate = position.getFixTime();
                    // Age of the fix split into whole days, hours within the day, and minutes
                    // within the hour. With 90,061,000 ms this gives 1 day, 1 hour, 1 minute and 1
                    // second. min is therefore the minute part only, so the state checks use the
                    // whole age.
                    long difference = CurrentDate.getTime() - FinalDate.getTime();
                    long days = (int) (difference / (1000 * 60 * 60 * 24));
                    long hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
                    long min = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
                    long sec = (int) (difference / 1000) % 60;
                    // Marker icons are scaled to 90 by 90 pixels.
                    int height = 90;
                    int width = 90;
                    // getResources needs the fragment to be attached, so while it is detached no icon
                    // is looked up.
                    if (isAdded()) {
                        // Uses the same state order as the bottom sheet. The drawable name is
                        // "marker_" + category + suffix, so category "car" moving online looks up
                        // marker_car_online. getIdentifier returns 0 when no such drawable exists.
                        if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && fSpeed < 3) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static",
                                    "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && difference >= 1000 * 60) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static",
                                    "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "online") && min < 1) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_online",
                                    "drawable", getContext().getPackageName());
                        } else if (Objects.equals(Objects.requireNonNull(devices.get(deviceId)).getStatus(), "unknown")) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static",
                                    "drawable", getContext().getPackageName());
                        } else {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_offline",
                                    "drawable", getContext().getPackageName());
                        }
                    }

                    // No icon (0) for a category without a drawable, or while detached.
                    BitmapDrawable bitmapdraw = isAdded() && customIcon != 0 ? (BitmapDrawable) getContext().getDrawable(customIcon) : null;
                    Bitmap b = null;
                    if (bitmapdraw != null) {
                        b = bitmapdraw.getBitmap();
                    }
                    Bitmap smallMarker = null;
                    if (b != null) {
                        // false selects nearest-neighbour scaling.
                        smallMarker = Bitmap.createScaledBitmap(b, width, height, false);
                    }

                    final float course = (float) position.getCourse();
                    // A new marker is flat so it rotates with the map, turned to the course, and
                    // added to both markers and markersList. The camera then refits to every
                    // marker once the map has loaded.
                    if (marker == null) {
                        // create marker with device.category
                        marker = map.addMarker(new MarkerOptions()
                                .position(location)
                                .flat(true) //when true rotation works - default false
                                .title(Objects.requireNonNull(devices.get(deviceId)).getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                .rotation(course));
                        markers.put(deviceId, marker);
                        markersList.add(marker);
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker m : markersList) {
                            builder.include(m.getPosition());
                        }
                        int padding = 200; // offset from edges of the map in pixels
                        LatLngBounds bounds = builder.build();
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                map.animateCamera(cu);
                            }
                        });
                    } else {
                        // An existing marker slides to the new fix over one second. Its icon and
                        // title are refreshed, because the moving or offline state and the name
                        // can change.
                        animateMarker(location, marker, course);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        marker.setTitle(Objects.requireNonNull(devices.get(deviceId)).getName());
                        marker.setFlat(true);
                    }
                    // The tag is the device id that the marker click listener reads back.
                    marker.setTag(Objects.requireNonNull(devices.get(deviceId)).getId());
                    positions.put(deviceId, position);
                    // Refilled once the new fix is stored, so a selected device shows it.
                    updateBottomSheetContent();
                    progress.dismiss();
                }
            }
        }
    }


    /**
     * Moves a marker from its current position and rotation to the target over one second with
     * linear timing. Any exception in a frame is caught inside the update callback and not
     * rethrown. Callers here run on the main thread through the handler.
     */
    public static void animateMarker(final LatLng destination, final Marker marker, final float newRotation) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(destination.latitude, destination.longitude);
            final float startRotation = marker.getRotation();
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000); // duration 1 second
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, newRotation));
                    } catch (Exception ex) {
                    }
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Interpolates heading along the shorter turn. Start 350 to end 10 gives a 20 degree clockwise
     * turn, so at fraction 0.5 the result is 360, then 0. Start 10 to end 350 turns -20, so
     * fraction 1 gives -10, then 350. The +360 shift keeps the remainder non-negative only while
     * end - start is above -360, which holds when both angles lie in 0 to 360.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }

        float result = fraction * rotation + start;
        // Folds the result back into 0 to 360. Inputs in range give values between -180 and 540
        // here.
        return (result + 360) % 360;
    }

    /**
     * Position interpolation used by animateMarker.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is plain linear. From 10 to 20 at fraction 0.25 it gives 12.5.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // From longitude 170 to -170 the delta of -340 becomes 20, so halfway is 180
                    // rather than 0.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Waits for the service, centers the camera on the user's saved latitude, longitude and zoom,
     * and loads the device list. Only after that does it open the socket, so the first positions
     * find their device. Every failure path dismisses the loading dialog and offers a retry.
     */
    private void createWebSocket() {
        MainApplication mainApplication = (MainApplication) requireActivity().getApplication();
        mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                User user = mainApplication.getUser();

                // Uses map directly. This method runs from onMapReady and from reconnection, both
                // after the map is stored.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        user.getLatitude(), user.getLongitude()), user.getZoom()));

                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {
                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if (device != null) {
                                    // Null entries in the device list are skipped.
                                    devices.put(device.getId(), device);
                                }
                            }
                        }

                        // Retrofit base URLs end with a slash, so appending "api/socket" gives the
                        // socket path under the same base. The socket uses the client passed with
                        // the service.
                        Request request = new Request.Builder()
                                .url(retrofit.baseUrl().url().toString() + "api/socket")
                                .build();

                        webSocket = client.newWebSocket(request, new WebSocketListener() {
                            @Override
                            public void onOpen(WebSocket webSocket, Response response) {
                            }

                            // Failure and normal close are handled the same way. Both run on
                            // OkHttp threads, which is why retryDialog posts to the main looper.
                            @Override
                            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                                super.onFailure(webSocket, t, response);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, final String text) {
                                // Runs on OkHttp's reader thread. Posting to the main-thread
                                // handler serializes handling in arrival order and keeps map and
                                // view changes on the UI thread.
                                super.onMessage(webSocket, text);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                // Handle the update on the main thread
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(text);
                                        } catch (IOException e) {
                                            // A message that fails to parse is logged and dropped,
                                            // and the stream continues.
                                            Log.e("error", String.valueOf(e));
                                        }

                                    }
                                });
                            }

                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {
                                super.onClosed(webSocket, code, reason);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }
                        });
                    }
                });

            }

            @Override
            public boolean onFailure() {
                // Failure to get the service ends in the same retry dialog as a lost socket.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                retryDialog();
                return false;
            }
        });
    }

    /**
     * Posts to the main thread, where it opens a fresh socket and shows the loading dialog again.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The login event is broadcast, then the receiver for EVENT_TOKEN is registered. onStop
        // removes it, so tokens are taken only while the fragment is started.
        IntentFilter intentFilter = new IntentFilter(EVENT_TOKEN);
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver added in onStart.
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the banner and interstitial created in onCreate, then cancels the socket so no
        // more messages reach this fragment.
        adView.destroy();
        interstitialAd.destroy();
        if (webSocket != null) {
            webSocket.cancel();
        }
    }

    /**
     * Called from OkHttp and service threads, so the dialog is built on the main looper. Any
     * earlier alert is dismissed first, so at most one connection-lost dialog is shown. A closing
     * screen (logout or onDestroy cancels the socket) shows none.
     */
    private void retryDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (alert != null) {
                    alert.dismiss();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // The shared builder gets its message and buttons set again on each call. Close
                // only cancels the dialog, while Retry dismisses it and reconnects.
                builder.setMessage(R.string.internet_connection_lost)
                        .setCancelable(false)
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                alert.dismiss();
                                reconnectWebSocket();
                                progress.show();
                            }
                        });
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);
                // create never returns null, so the dialog is always shown here.
                if (alert != null) {
                    alert.show();
                }
            }
        });

    }

    /**
     * Fetches the server settings. doInBackground only starts an asynchronous service request and
     * returns at once, so its return value is whatever the server field holds at that moment. The
     * real result is handled in the callback, which stores ui.hidePositionAttributes in APP_PREF
     * under "ui_hide".
     */
    private class AsyncTaskServer extends AsyncTask<String, String, Server> {
        Server server = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Server doInBackground(String... string) {
            MainApplication mainApplication = (MainApplication) getActivity().getApplication();
            mainApplication.getServiceAsync(new MainApplication.GetServiceCallback() {
                @Override
                public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                    service.getServer().enqueue(new WebServiceCallback<Server>(getActivity().getApplicationContext()) {
                        @Override
                        public void onSuccess(retrofit2.Response<Server> response) {
                            if (response.body() != null) {
                                // Keeps the server object in the task's field, then copies the
                                // hide setting into preferences as text.
                                server = response.body();
                                Map<String, Object> mAttributes = server.getAttributes();
                                // Saves only when the server defines the key, so an earlier saved
                                // value stays when it is absent.
                                if (mAttributes.containsKey("ui.hidePositionAttributes")) {
                                    SharedPreferences preferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                                    preferences.edit().putString("ui_hide", mAttributes.get("ui.hidePositionAttributes").toString()).apply();
                                }
                            }
                        }
                    });

                }

                @Override
                public boolean onFailure() {
                    // A service failure here also dismisses the loading dialog from onCreateView.
                    progress.dismiss();
                    return false;
                }
            });
            return server;
        }

        /**
         * Does nothing beyond the superclass, because the result arrives through the callback.
         */
        @Override
        protected void onPostExecute(Server server) {
            super.onPostExecute(server);
        }
    }
}
