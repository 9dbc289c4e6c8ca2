package com.dorbeno.signify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Base64;

import com.dorbeno.comfy.CordovaHost;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignifyLocatorPluginTest {
    private static final UUID BEACON = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    private static final String CONFIGURATION = "# uuid major minor latitude longitude floor\n"
            + BEACON + " 100 1 52.3702 4.8952 2\n";

    private CordovaHost host;
    private String locations;
    private String headings;

    @Before
    public void startPositioning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host = new CordovaHost();
        host.bluetooth(true);
        String apiKey = Base64.encodeToString(CONFIGURATION.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        host.exec("SignifyLocatorPlugin", "initialize", "[{\"apiKey\":\"" + apiKey + "\"}]");
        locations = host.exec("SignifyLocatorPlugin", "onReceiveLocationData", "[]");
        headings = host.exec("SignifyLocatorPlugin", "onReceiveHeadingData", "[]");
        host.exec("SignifyLocatorPlugin", "start", "[]");
        host.waitFor(100);
    }

    @After
    public void stopPositioning() {
        host.exec("SignifyLocatorPlugin", "stop", "[]");
    }

    private JSONObject last(String callbackId) throws Exception {
        List<CordovaHost.Result> results = host.results(callbackId);
        CordovaHost.Result result = results.get(results.size() - 1);
        assertEquals("OK", result.status());
        assertTrue(result.result.getKeepCallback());
        return new JSONObject(result.message());
    }

    @Test
    public void fixesOfTheLocationServiceComeBackAndMovingGivesTheHeading() throws Exception {
        host.location(52.0, 4.0, 4f);
        host.waitFor(500);
        JSONObject location = last(locations);
        assertEquals(52.0, location.getDouble("latitude"), 1e-9);
        assertEquals(4.0, location.getDouble("longitude"), 1e-9);
        assertEquals(4.0, location.getDouble("horizontalAccuracy"), 1e-6);
        assertTrue(location.isNull("floorLevel"));
        assertEquals("HIGH", location.getString("accuracyLevel"));
        assertTrue(host.results(headings).isEmpty());

        host.location(52.001, 4.0, 4f);
        host.waitFor(500);
        assertEquals(52.001, last(locations).getDouble("latitude"), 1e-9);
        JSONObject heading = last(headings);
        assertEquals(0.0, heading.getDouble("heading"), 0.01);
        assertEquals(0.0, heading.getDouble("headingArbitraryNorth"), 0.01);
        assertEquals(2.06, heading.getDouble("accuracy"), 0.01);
    }

    @Test
    public void aConfiguredBeaconGivesItsPositionAndFloor() throws Exception {
        host.ble(BEACON, 100, 1, -65);
        host.waitFor(300);
        // The next advertisement closes the 200 ms batch of the first.
        host.ble(BEACON, 100, 1, -65);
        host.waitFor(100);
        JSONObject location = last(locations);
        assertEquals(52.3702, location.getDouble("latitude"), 1e-9);
        assertEquals(4.8952, location.getDouble("longitude"), 1e-9);
        assertEquals(2, location.getInt("floorLevel"));
        assertEquals(2.0, location.getDouble("horizontalAccuracy"), 0.01);
        assertEquals("HIGH", location.getString("accuracyLevel"));
    }

    @Test
    public void stopEndsTheUpdates() {
        stopPositioning();
        host.location(52.0, 4.0, 4f);
        host.ble(BEACON, 100, 1, -65);
        host.waitFor(300);
        host.ble(BEACON, 100, 1, -65);
        host.waitFor(300);
        assertTrue(host.results(locations).isEmpty());
    }
}
