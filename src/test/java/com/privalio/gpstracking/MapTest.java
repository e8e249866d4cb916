package com.privalio.gpstracking;

import static com.privalio.gpstracking.TestSupport.login;
import static com.privalio.gpstracking.TestSupport.map;
import static com.privalio.gpstracking.TestSupport.report;
import static com.privalio.gpstracking.TestSupport.startServer;
import static com.privalio.gpstracking.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private TrackingServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void devicesAppearAsMarkersAndFollowNewPositions() throws Exception {
        report(server, "100001", "lat", "-23.5", "lon", "-46.6", "speed", "0");
        report(server, "100002", "lat", "-23.6", "lon", "-46.7", "speed", "30");
        MainActivity activity = login(server, "admin@example.com", "admin");
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        GoogleMap map = map(fragment.getChildFragmentManager(), R.id.map);
        waitFor("two markers", () -> map.getMarkers().size() == 2);
        Marker car = map.getMarkers().get(0);
        System.out.println(shadowOf(car.getIcon().getBitmap()).getDescription());
        report(server, "100001", "lat", "-23.4", "lon", "-46.5", "speed", "40");
        waitFor("the car to move", () -> Math.abs(car.getPosition().latitude + 23.4) < 1e-6);
    }
}
