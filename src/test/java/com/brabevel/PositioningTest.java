package com.brabevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.brabevel.core.dataaccess.models.geofence.Geofence;
import com.brabevel.core.dataaccess.models.geofence.GeofenceServiceEvent;
import com.brabevel.core.dataaccess.models.geofence.LatLonRadius;
import com.brabevel.core.management.AppStateManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.MappedBeacon;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.internal.LocationDataSupplierImpl;
import com.brabevel.core.positioning.model.PositioningTypes.PositioningServiceState;
import com.brabevel.core.receiver.BluetoothStateChangeReceiver;
import com.brabevel.core.receiver.GpsGeofenceBroadcastReceiver;
import com.brabevel.core.util.CppSharedPtr;
import com.brabevel.core.util.PTRAdvertiserImpl;
import com.dorbeno.comfy.CordovaHost;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The positioning jobs, started as the SDK starts them: with, start, RUNNING behind the licence, a configuration update. */
@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    /**
     * Advertisements with this UUID map to a location. Any other UUID is dropped before the core.
     */
    private static final UUID BEACON = UUID.fromString("F7826DA6-4FA2-4E98-8024-BC5B71E0893E");

    private CordovaHost host;
    private Context context;
    private Pointr pointr;
    /**
     * Copy-on-write lists, since callbacks may arrive from worker threads while the test reads
     * them.
     */
    private final List<CalculatedLocation> locations = new CopyOnWriteArrayList<>();
    private final List<PositioningServiceState> states = new CopyOnWriteArrayList<>();

    @Before
    public void newApp() throws Exception {
        // Pointr is a process-wide singleton. Nulling it lets with() build a new one for each
        // test.
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
        // each test is a new app: the receivers' process-wide listener sets start empty
        listeners(field(BluetoothStateChangeReceiver.instance, "listeners")).clear();
        // geofenceListeners is a private companion field, so it is read reflectively as a static
        // with a null owner.
        Field geofenceListeners = GpsGeofenceBroadcastReceiver.class.getDeclaredField("geofenceListeners");
        geofenceListeners.setAccessible(true);
        listeners(geofenceListeners.get(null)).clear();
        host = new CordovaHost();
        // The content is loaded before any start, so configuration and mapped beacons exist when
        // positioning runs.
        host.content("src/test/resources/PointrContent.zip");
        context = host.activity.getApplicationContext();
    }

    private void startPositioning() throws Exception {
        startPositioning(true);
    }

    private void startPositioning(boolean bluetooth) throws Exception {
        // Bluetooth is set before with() and start, so start sees the intended adapter state.
        host.bluetooth(bluetooth);
        Pointr.with(context, new LicenseKeyMap(Collections.singletonMap(PointrEnvironment.PROD, "key")), PointrEnvironment.PROD, Plog.LogLevel.ERROR);
        pointr = Pointr.getPointr();
        pointr.start();
        running();
    }

    private void running() throws Exception {
        // Positioning runs only behind the licence. The listener is added before the configuration
        // update, so the first locations and state changes are caught.
        host.runBehindTheLicence(pointr);
        pointr.getPositionManager().addListener(new PositionManager.Listener() {
            public void onPositionManagerCalculatedLocation(CalculatedLocation location) { locations.add(location); }
            public void onPositionManagerDetectedPositionLevelChange(Level level) { }
            public void onPositionManagerPositioningServiceStateChangedTo(PositioningServiceState state) { states.add(state); }
            public void onPositionManagerPositionIsFading() { }
            public void onPositionManagerPositionIsLost() { }
        });
        pointr.onConfigurationUpdate();
        // The jobs start asynchronously. 300 ms lets them configure before a test feeds input.
        host.waitFor(300);
    }

    private static Set<?> listeners(Object advertiser) throws Exception {
        // listeners is declared in PTRAdvertiserImpl itself, so it is looked up there rather than
        // on the runtime class.
        Field f = PTRAdvertiserImpl.class.getDeclaredField("listeners");
        f.setAccessible(true);
        return (Set<?>) f.get(advertiser);
    }

    private static List<String> geofenceLogs() {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Multiplatform")) {
            if (item.msg.startsWith("geofence")) logs.add(item.msg);
        }
        return logs;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses because getDeclaredField sees only a class's own fields. It
        // rethrows once a class with no superclass also lacks the field.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** A stand-in core object (Content.Beacon, Content.Geofence) with one field set, and its handle. */
    private static CppSharedPtr standIn(String type, String name, Object value) throws Exception {
        // The $ names a nested class of Content. setAccessible lets the constructor, field and
        // method below be used even when not public.
        Class<?> c = Class.forName("com.brabevel.core.nativecore.standin.Content$" + type);
        Constructor<?> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(object, value);
        // Handles.of turns the object into the CppSharedPtr the wrappers take.
        Method of = Class.forName("com.brabevel.core.nativecore.standin.Handles").getDeclaredMethod("of", Object.class);
        of.setAccessible(true);
        return (CppSharedPtr) of.invoke(null, object);
    }

    private BluetoothLeScanner leScanner() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
    }

    private boolean scanning(CycledLeScanner scanner) throws Exception {
        // A null scanner, as when bluetooth is off, counts as not scanning. Otherwise the
        // scanner's own callback must be registered with the system.
        return leScanner() != null && shadowOf(leScanner()).getScanCallbacks().contains(field(scanner, "callback"));
    }

    private Object supplier() throws Exception {
        return field(pointr, "locationDataSupplier");
    }

    /** The scan settings each listener of the supplier's scan coordinator asked for. */
    private Map<?, ?> scans() throws Exception {
        // listenerConfigs maps each listener to its requested settings, and the supplier is one of
        // the keys.
        return (Map<?, ?>) field(field(supplier(), "bleScanner"), "listenerConfigs");
    }

    private void assertAt(CalculatedLocation location, CalculatedLocation.LocationType type, double latitude, double longitude) {
        assertEquals(type, location.getType());
        // The tolerance allows only double rounding, so coordinates must otherwise match exactly.
        assertEquals(latitude, location.getLatitude(), 1e-9);
        assertEquals(longitude, location.getLongitude(), 1e-9);
    }

    @Test
    public void anIBeaconAdvertisementGivesTheLocationOfItsMappedBeacon() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        // the app is in the foreground: foreground scan periods
        BleScanConfig config = (BleScanConfig) scans().get(supplier());
        // In the foreground there are 1100 ms scans with no silence, so scanning never pauses.
        assertEquals(1100, config.getScanDurationInMillis());
        assertEquals(0, config.getSilenceDurationInMillis());
        assertTrue(scanning((CycledLeScanner) field(pointr, "cycledLeScanner")));

        // One advertisement gives exactly one location, at the mapped beacon's coordinates.
        host.ble(BEACON, 100, 1, -60);
        host.waitFor(300);
        assertEquals(1, locations.size());
        assertAt(locations.get(0), CalculatedLocation.LocationType.INDOOR, 52.3705, 4.8945);

        // the app goes to the background: background scan periods
        host.controller.pause().stop();
        // Pause then stop sends the activity to the background. The supplier reconfigures
        // asynchronously, hence the wait.
        host.waitFor(100);
        config = (BleScanConfig) scans().get(supplier());
        // In the background there is a 10 s scan then 20 s of silence, so it scans 10 of every 30
        // s, a third of the time.
        assertEquals(10000, config.getScanDurationInMillis());
        assertEquals(20000, config.getSilenceDurationInMillis());
    }

    @Test
    public void onlyIBeaconsOfAConfiguredUuidReachTheCore() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        // Differs from BEACON only in the first group, yet gives no location.
        host.ble(UUID.fromString("00000000-4FA2-4E98-8024-BC5B71E0893E"), 100, 1, -60);
        host.waitFor(300);
        // The eddystone record is handed straight to every registered scan callback.
        byte[] eddystone = {3, 0x03, (byte) 0xAA, (byte) 0xFE, 4, 0x16, (byte) 0xAA, (byte) 0xFE, 0x10};
        ScanResult result = new ScanResult(null, ScanRecord.parseFromBytes(eddystone), -60, 0);
        // Iterates over a copy, so a callback that changes registrations cannot disturb the loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(leScanner()).getScanCallbacks())) callback.onScanResult(1, result);
        host.waitFor(300);
        assertTrue(locations.isEmpty());
        // Minor 2 is a different mapped beacon, so the longitude is 4.8955 rather than 4.8945.
        host.ble(BEACON, 100, 2, -60);
        host.waitFor(300);
        assertEquals(1, locations.size());
        assertAt(locations.get(0), CalculatedLocation.LocationType.INDOOR, 52.3705, 4.8955);
    }

    @Test
    public void withoutLocationPermissionScanningIsNotConfiguredNorGeofencesRegistered() throws Exception {
        // No permission is granted here, so the state is NotAuthorised.
        startPositioning();
        assertEquals(PositioningServiceState.PositioningServiceNotAuthorised, pointr.getPositionManager().getState());
        // No scan settings were ever sent, and no geofence was kept.
        assertNull(field(field(supplier(), "bleScanner"), "lastScanConfig"));
        assertTrue(((List<?>) field(supplier(), "geofences")).isEmpty());
    }

    @Test
    public void bluetoothAndLocationServiceChangesAreReported() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        CycledLeScanner scanner = (CycledLeScanner) field(pointr, "cycledLeScanner");
        assertEquals(PositioningServiceState.PositioningServiceOK, pointr.getPositionManager().getState());

        // Bluetooth off stops the scan and reports NoBluetooth exactly once.
        host.bluetooth(false);
        host.waitFor(100);
        assertFalse(scanning(scanner));
        assertEquals(Collections.singletonList(PositioningServiceState.PositioningServiceNoBluetooth), states);
        host.bluetooth(true);
        host.waitFor(100);
        assertTrue(scanning(scanner));
        // Each service change appends one state, so indexes 1 to 3 follow the toggles in order.
        assertEquals(PositioningServiceState.PositioningServiceOK, states.get(1));

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A disabled GPS provider is reported as Error.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.waitFor(100);
        assertEquals(PositioningServiceState.PositioningServiceError, states.get(2));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.waitFor(100);
        assertEquals(PositioningServiceState.PositioningServiceOK, states.get(3));
    }

    @Test
    public void bluetoothSwitchedOnAfterTheStartResumesTheScan() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        // Started with bluetooth off. Switching it on must start the scan without a restart.
        startPositioning(false);
        host.bluetooth(true);
        host.waitFor(300);
        host.ble(BEACON, 100, 1, -60);
        host.waitFor(300);
        assertEquals(1, locations.size());
        assertAt(locations.get(0), CalculatedLocation.LocationType.INDOOR, 52.3705, 4.8945);
    }

    @Test
    public void stopEndsThePositioningScan() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        // The map is captured before stop. Because it is the live map, the removed key shows in
        // it.
        Map<?, ?> scans = scans();
        assertTrue(scans.containsKey(supplier()));
        pointr.stop();
        host.waitFor(100);
        assertFalse(scans.containsKey(supplier()));
    }

    @Test
    public void aGpsFixGivesAnOutdoorLocation() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        host.location(52.36, 4.88, 5);
        host.waitFor(300);
        assertEquals(1, locations.size());
        assertAt(locations.get(0), CalculatedLocation.LocationType.OUTDOOR, 52.36, 4.88);
    }

    @Test
    public void geofenceTransitionsReachTheCore() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        // Enter (1) and exit (2) reach the core as events 0 and 1, as the logs show.
        transition("7", 1);
        transition("7", 2);
        assertEquals(List.of("geofence 7 event 0", "geofence 7 event 1"), geofenceLogs());
    }

    @Test
    public void aGeofenceEventWithoutPositionLeavesTheOthersRegistered() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        ((LocationDataSupplierImpl) supplier()).registerGeofenceEventsToGoogle(List.of(new GeofenceServiceEvent(8L, null, 0),
                new GeofenceServiceEvent(9L, new LatLonRadius(52.37, 4.89, 25), 0)));
        // Geofence 8 has no position, yet 9 still registers and its transition is reported.
        transition("9", 1);
        assertEquals(List.of("geofence 9 event 0"), geofenceLogs());
    }

    /** The geofencing service reports a transition of one geofence to the app's receiver. */
    private void transition(String requestId, int transition) {
        // The Geofence is written to a Parcel and marshalled to bytes, the form the geofence list
        // extra carries.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new com.google.android.gms.location.Geofence.Builder().setRequestId(requestId)
                .setCircularRegion(52.3705, 4.895, 50).setExpirationDuration(-1).setTransitionTypes(3).build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        // marshall has already returned the bytes, so the parcel can be recycled.
        parcel.recycle();
        // A fresh receiver instance, as the system would create. The companion listeners still
        // receive the event.
        new GpsGeofenceBroadcastReceiver().onReceive(context, new Intent("startGpsGeofencing")
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));
    }

    @Test
    public void thePositionSimulatorFeedsThePipeline() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        PositionSimulator simulator = (PositionSimulator) field(pointr, "positionSimulator");
        // This beacon gives no location. Only the mapped beacon below does.
        simulator.simulateBeacon(new MappedBeacon(standIn("Beacon", "uuid", "00000000-0000-0000-0000-000000000000")), 1);
        host.waitFor(300);
        assertTrue(locations.isEmpty());

        MappedBeacon beacon = pointr.getVenueFacilityManager().getMappedBeacons(1, 10, 0).iterator().next();
        simulator.simulateBeacon(beacon, 1);
        host.waitFor(1500);
        int indoor = 0;
        for (CalculatedLocation location : locations) {
            if (location.getType() == CalculatedLocation.LocationType.INDOOR) indoor++;
            else assertAt(location, CalculatedLocation.LocationType.OUTDOOR, 41.44785616779197, -18.77212941644781);
        }
        // At least five indoor fixes and at least one outdoor fix, the outdoor ones all at the
        // same fixed point.
        assertTrue(indoor >= 5 && indoor < locations.size());
        // Index 1 is used when index 0 is the outdoor fix. The indoor fix is kept for the replay
        // below.
        CalculatedLocation indoorLocation = locations.get(0).getType() == CalculatedLocation.LocationType.INDOOR ? locations.get(0) : locations.get(1);
        simulator.stopAllTasks();
        // 300 ms lets in-flight results land before the clear. The next 500 ms must add nothing.
        host.waitFor(300);
        locations.clear();
        host.waitFor(500);
        assertTrue(locations.isEmpty());

        android.location.Location fix = new android.location.Location("test");
        fix.setLatitude(10);
        fix.setLongitude(20);
        simulator.simulateGps(fix, 0);
        host.waitFor(300);
        assertEquals(1, locations.size());
        assertAt(locations.get(0), CalculatedLocation.LocationType.OUTDOOR, 10, 20);

        locations.clear();
        // Replays one indoor location. Every fix must equal it and stay ACTIVE, with at least five
        // in 1500 ms.
        simulator.simulateLocation(indoorLocation, 1, true);
        host.waitFor(1500);
        assertTrue(locations.size() >= 5);
        for (CalculatedLocation location : locations) {
            assertAt(location, CalculatedLocation.LocationType.INDOOR, indoorLocation.getLatitude(), indoorLocation.getLongitude());
            assertEquals(CalculatedLocation.LocationState.ACTIVE, location.getState());
        }

        Geofence geofence = new Geofence(standIn("Geofence", "id", 7L));
        // true then false give events 0 then 1, the same log as transitions 1 and 2 arriving
        // through the receiver.
        simulator.simulateGeofence(geofence, indoorLocation, 0, true);
        simulator.simulateGeofence(geofence, indoorLocation, 0, false);
        host.waitFor(300);
        assertEquals(List.of("geofence 7 event 0", "geofence 7 event 1"), geofenceLogs());
    }

    @Test
    public void anAdvertisementEndsAsAPluginLocationResult() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        host.bluetooth(true);
        // The callback is registered before initialize, so the first location result reaches it.
        String callback = host.exec("PointrLocatorPlugin", "onReceiveLocationData", "[]");
        host.exec("PointrLocatorPlugin", "initialize", "[{\"apiKey\":\"demo\"}]");
        pointr = Pointr.getPointr();
        running();
        host.ble(BEACON, 100, 1, -60);
        host.waitFor(300);
        // The first result message is a JSON object with latitude and longitude.
        JSONObject location = new JSONObject(host.results(callback).get(0).message());
        assertEquals(52.3705, location.getDouble("latitude"), 1e-9);
        assertEquals(4.8945, location.getDouble("longitude"), 1e-9);
    }

    private static BleScanCoordinator.ScanResultListener listener() {
        return new BleScanCoordinator.ScanResultListener() {
            public void onScanResult(ScanResult scanResult) { }
            public void onScanStopped() { }
        };
    }

    @Test
    public void scanSettingsMergeToTheLongestScanTheShortestSilenceAndAllFilters() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        CycledLeScanner scanner = CycledLeScanner.create(context, 1000, 1000, true, new GeofenceEventHandler(context), pointr.getConfigurationManager());
        BleScanCoordinator coordinator = new BleScanCoordinator(context, scanner, (AppStateManager) field(pointr, "appStateManager"),
                pointr.getFeatureAvailabilityCoordinator());
        BleScanCoordinator.ScanResultListener a = listener(), b = listener();
        ScanFilter fa = new ScanFilter.Builder().setDeviceName("a").build(), fb = new ScanFilter.Builder().setDeviceName("b").build();
        coordinator.registerListener(new BleScanConfig(1000, 500, Collections.singletonList(fa)), a);
        // Lets the first settings take effect before the second listener joins.
        host.waitFor(100);
        coordinator.registerListener(new BleScanConfig(3000, 2000, Collections.singletonList(fb)), b);
        BleScanConfig merged = (BleScanConfig) field(coordinator, "lastScanConfig");
        // The merge keeps the longest scan, max(1000, 3000) = 3000, and the shortest silence,
        // min(500, 2000) = 500.
        assertEquals(3000, merged.getScanDurationInMillis());
        assertEquals(500, merged.getSilenceDurationInMillis());
        // The filters are the union {fa, fb}, with no duplicates.
        assertTrue(merged.getScanFilters().containsAll(List.of(fa, fb)) && merged.getScanFilters().size() == 2);
        assertTrue(scanning(scanner));

        Object cycle = field(scanner, "scheduler");
        // Re-registering a with the same settings leaves the merged settings unchanged, so the
        // scan cycle is not restarted.
        coordinator.registerListener(new BleScanConfig(1000, 500, Collections.singletonList(fa)), a);
        assertSame(cycle, field(scanner, "scheduler"));
        coordinator.unregisterListener(b);
        // Without b, the settings fall back to a's alone, and the change replaces the scheduler.
        assertEquals(new BleScanConfig(1000, 500, Collections.singletonList(fa)), field(coordinator, "lastScanConfig"));
        assertNotSame(cycle, field(scanner, "scheduler"));
        coordinator.unregisterListener(a);
        // Once the last listener is gone, scanning stops.
        assertFalse(scanning(scanner));
    }

    @Test
    public void scansRunInCyclesOfScanAndSilence() throws Exception {
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION");
        startPositioning();
        // Timeline: scan 0–1000 ms, silence 1000–1500 ms, next scan from 1500 ms. The checks at
        // 300, 1200 and 1700 ms land in each phase.
        CycledLeScanner scanner = CycledLeScanner.create(context, 1000, 500, true, new GeofenceEventHandler(context), pointr.getConfigurationManager());
        AtomicInteger stops = new AtomicInteger();
        scanner.addListener(new ScanStateListener() {
            public void onScanResult(ScanResult scanResult) { }
            public void onScanStopped() { stops.incrementAndGet(); }
        });
        scanner.start();
        host.waitFor(300);
        assertTrue(scanning(scanner));
        host.waitFor(900);
        assertFalse(scanning(scanner));
        // One stop, at the end of the first scan phase.
        assertEquals(1, stops.get());
        host.waitFor(500);
        assertTrue(scanning(scanner));
        scanner.stop();
        assertFalse(scanning(scanner));
        // An explicit stop mid-scan also reports onScanStopped, making two.
        assertEquals(2, stops.get());
    }
}
