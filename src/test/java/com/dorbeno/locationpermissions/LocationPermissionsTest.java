package com.dorbeno.locationpermissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;

import com.dorbeno.comfy.CordovaHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionsTest {
    private final CordovaHost host = new CordovaHost();

    private String status() {
        String call = host.exec("LocationPermissions", "locationPermissionStatus", "[]");
        return host.results(call).get(0).message();
    }

    private JSONObject lastEvent(String events) throws Exception {
        List<CordovaHost.Result> results = host.results(events);
        CordovaHost.Result last = results.get(results.size() - 1);
        assertTrue(last.result.getKeepCallback());
        return new JSONObject(last.message());
    }

    private String nextScreen() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : started.getAction();
    }

    @Test
    public void locationPermissionIsAskedAndItsChangeReported() throws Exception {
        String events = host.exec("LocationPermissions", "initialize", "[]");
        assertEquals("can-ask", status());

        host.exec("LocationPermissions", "requestLocationPermission", "[]");
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        JSONObject event = lastEvent(events);
        assertEquals("locationPermissionChanged", event.getString("event"));
        assertEquals("always", event.getString("locationPermission"));
        assertEquals("always", status());
    }

    @Test
    public void thePermissionAnswerNeedsNoInitialize() {
        host.exec("LocationPermissions", "requestLocationPermission", "[]");
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        assertEquals("always", status());
    }

    @Test
    public void aDenialWithoutRationaleMeansDoNotAskAndWithRationaleCanAsk() throws Exception {
        String events = host.exec("LocationPermissions", "initialize", "[]");
        host.exec("LocationPermissions", "requestLocationPermission", "[]");
        host.grant();
        assertEquals("do-not-ask", lastEvent(events).getString("locationPermission"));
        assertEquals("do-not-ask", status());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertEquals("can-ask", status());
    }

    @Test
    public void bluetoothStateChangesAreReported() throws Exception {
        String events = host.exec("LocationPermissions", "initialize", "[]");
        host.bluetooth(true);
        assertTrue(lastEvent(events).getBoolean("bluetoothEnabled"));
        host.bluetooth(false);
        assertEquals("bluetoothEnabledChanged", lastEvent(events).getString("event"));
        assertFalse(lastEvent(events).getBoolean("bluetoothEnabled"));
    }

    @Test
    public void aSecondInitializeTakesTheChangeEvents() throws Exception {
        String first = host.exec("LocationPermissions", "initialize", "[]");
        String second = host.exec("LocationPermissions", "initialize", "[]");
        host.bluetooth(true);
        assertTrue(host.results(first).isEmpty());
        assertTrue(lastEvent(second).getBoolean("bluetoothEnabled"));
    }

    @Test
    public void bluetoothEnabledAsksConnectThenScanAndTheEnableDialog() {
        String events = host.exec("LocationPermissions", "initialize", "[]");
        String call = host.exec("LocationPermissions", "bluetoothEnabled", "[]");
        assertEquals("false", host.results(call).get(0).message());
        assertEquals(android.Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        host.grant("BLUETOOTH_CONNECT");
        assertTrue(host.results(events).isEmpty());
        assertEquals("can-ask", status());
        assertEquals(android.Manifest.permission.BLUETOOTH_SCAN,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent enable = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable.getAction())) {
            enable = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        }
    }

    @Test
    public void enableBluetoothAsksTheConnectPermissionFirst() {
        host.exec("LocationPermissions", "initialize", "[]");
        host.exec("LocationPermissions", "enableBluetooth", "[]");
        assertEquals(android.Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aGrantedNearbyDevicePermissionGoesOnToEnableBluetooth() {
        host.grant("BLUETOOTH_CONNECT");
        String granted = host.exec("LocationPermissions", "nearbyDeviceEnabled", "[]");
        assertEquals("true", host.results(granted).get(0).message());
        host.exec("LocationPermissions", "initialize", "[]");
        host.exec("LocationPermissions", "enableNearbyDevice", "[]");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextScreen());
    }

    @Test
    public void withoutPlayServicesLocationServicesAreUnknownAndEnablingOpensSettings() {
        host.exec("LocationPermissions", "initialize", "[]");
        host.waitFor(200);
        String call = host.exec("LocationPermissions", "locationServicesEnabled", "[]");
        assertEquals("null", host.results(call).get(0).message());
        host.exec("LocationPermissions", "enableLocationServices", "[]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextScreen());
        host.exec("LocationPermissions", "openLocationPermissionSettings", "[]");
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dorbeno.comfy", settings.getDataString());
    }

    @Test
    public void anUnknownActionIsRefused() {
        String call = host.exec("LocationPermissions", "bogus", "[]");
        assertEquals("INVALID_ACTION", host.results(call).get(0).status());
    }
}
