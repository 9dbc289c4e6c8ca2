package com.dorbeno.pointr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabevel.core.bluetooth.models.RawBeaconData;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.positioning.internal.LocationDataSupplierImpl;
import com.dorbeno.comfy.CordovaHost;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PointrLocatorPluginTest {
    private static final String BEACON = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    private CordovaHost host;

    /** Pointr.with keeps the first instance for the life of the process; each test is a new app. */
    @Before
    @After
    public void forgetPointr() {
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
    }

    @Before
    public void newApp() {
        host = new CordovaHost();
    }

    private void initialize() {
        host.exec("PointrLocatorPlugin", "initialize", "[{\"apiKey\":\"demo\"}]");
        host.awaitLicenceRefused(Pointr.getPointr());
        assertEquals(Pointr.State.FAILED_VALIDATION, Pointr.getPointr().getState());
    }

    private void feed(int minor) throws Exception {
        Field supplier = Pointr.class.getDeclaredField("locationDataSupplier");
        supplier.setAccessible(true);
        ((LocationDataSupplierImpl) supplier.get(Pointr.getPointr())).feedBeaconData(
                new RawBeaconData((short) 100, (short) minor, BEACON, -59, Collections.emptyMap(), System.currentTimeMillis()));
        host.waitFor(200);
    }

    @Test
    public void theLicenceIsRefusedSoNoLocationIsSent() throws Exception {
        host.content("src/test/resources/PointrContent.zip");
        String locations = host.exec("PointrLocatorPlugin", "onReceiveLocationData", "[]");
        initialize();
        assertEquals(-1, Pointr.getPointr().getKeyValueStore().getLong("POINTR_STATE"));
        feed(1);
        host.exec("PointrLocatorPlugin", "start", "[]");
        host.waitFor(200);
        assertEquals(Pointr.State.FAILED_VALIDATION, Pointr.getPointr().getState());
        host.exec("PointrLocatorPlugin", "stop", "[]");
        assertTrue(host.results(locations).isEmpty());
    }

    @Test
    public void behindTheLicenceAMappedBeaconGivesItsLocation() throws Exception {
        host.content("src/test/resources/PointrContent.zip");
        String locations = host.exec("PointrLocatorPlugin", "onReceiveLocationData", "[]");
        initialize();
        host.runBehindTheLicence(Pointr.getPointr());
        host.waitFor(500);

        feed(1);
        List<CordovaHost.Result> results = host.results(locations);
        assertEquals(1, results.size());
        assertTrue(results.get(0).result.getKeepCallback());
        JSONObject location = new JSONObject(results.get(0).message());
        assertEquals(3, location.getInt("type"));
        assertEquals(52.3705, location.getDouble("latitude"), 1e-9);
        assertEquals(4.8945, location.getDouble("longitude"), 1e-9);
        assertEquals(1.0, location.getDouble("accuracy"), 1e-6);
        assertEquals(0, location.getInt("level"));
        assertEquals(0.0, location.getDouble("orientationAccuracy"), 1e-6);
        assertEquals(Pointr.getPointr().getVenueFacilityManager().getVenue(1).toString(), location.getString("venue"));
        assertEquals(Pointr.getPointr().getVenueFacilityManager().getFacility(10).toString(), location.getString("facility"));

        feed(99);
        assertEquals(1, host.results(locations).size());
    }

    @Test
    public void startAfterInitializeAndAgainAfterStopSendsEachFixOnce() throws Exception {
        host.content("src/test/resources/PointrContent.zip");
        String locations = host.exec("PointrLocatorPlugin", "onReceiveLocationData", "[]");
        host.exec("PointrLocatorPlugin", "initialize", "[{\"apiKey\":\"demo\"}]");
        for (int round = 1; round <= 2; round++) {
            host.exec("PointrLocatorPlugin", "start", "[]");
            host.runBehindTheLicence(Pointr.getPointr());
            host.waitFor(500);
            feed(1);
            assertEquals(round, host.results(locations).size());
            host.exec("PointrLocatorPlugin", "stop", "[]");
        }
    }

    @Test
    public void brokenContentGivesNoVenues() throws Exception {
        host.content("src/test/resources/BrokenPointrContent.zip");
        initialize();
        assertTrue(Pointr.getPointr().getVenueFacilityManager().getVenues().isEmpty());
        assertTrue(Pointr.getPointr().getConfigurationManager().getGlobalConfiguration().getSdkConfiguration().getUuidList().isEmpty());
    }
}
