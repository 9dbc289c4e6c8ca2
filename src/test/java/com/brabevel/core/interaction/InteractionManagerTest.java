package com.brabevel.core.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.brabevel.core.interaction.model.Interaction;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.UserManager;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.dorbeno.comfy.CordovaHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The interaction manager's jobs, started as the SDK starts them: with, start, RUNNING behind the licence, a configuration update. */
@RunWith(RobolectricTestRunner.class)
public class InteractionManagerTest {
    /**
     * Proximity UUID of the injected iBeacons and of the frame this device advertises; the sample
     * content's configuration must name the same UUID, or no sighting is fed.
     */
    private static final UUID BEACON = UUID.fromString("0F3E4C2A-6B1D-4E8F-9A7C-2D5B8E1F4A63");
    /**
     * Service UUID whose advertisement makes the manager open a GATT connection and read the two
     * characteristics below.
     */
    private static final UUID IOS_SERVICE = UUID.fromString("7C2E9A41-3B5D-4F6E-8A1C-9D0B2E4F6A85");
    private static final UUID CHAR_DEVICE_ID = UUID.fromString("5E1B7D3F-9A2C-4E8B-6D4F-0A2C4E6B8D19");
    private static final UUID CHAR_RSSI = UUID.fromString("8B4F2A6D-0E3C-4A7B-9F1D-3C5E7A9B1D2F");

    private CordovaHost host;
    private Pointr pointr;
    private InteractionManager manager;
    private BluetoothAdapter adapter;

    @Before
    public void newApp() throws Exception {
        // Pointr.with keeps an existing instance, so the singleton is cleared to build one on this
        // test's content.
        ReflectionHelpers.setStaticField(Pointr.class, "instance", null);
        host = new CordovaHost();
        adapter = ((BluetoothManager) host.activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Permissions and Bluetooth are in place before start() begins scanning and advertising.
        host.grant("ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "BLUETOOTH_SCAN", "BLUETOOTH_ADVERTISE", "BLUETOOTH_CONNECT");
        host.bluetooth(true);
    }

    /** The sample content with the interaction manager's cycles and thresholds replaced. */
    private void content(double scan, double silence, int threshold) throws Exception {
        // The rewritten copy goes to the cache directory and is handed to the host as the content
        // to load.
        File zip = new File(host.activity.getCacheDir(), "content.zip");
        try (ZipFile in = new ZipFile("src/test/resources/PointrContent.zip");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream data = in.getInputStream(entry)) {
                    data.transferTo(bytes);
                }
                byte[] body = bytes.toByteArray();
                // Only content.json is rewritten; every other entry is copied byte for byte.
                if (entry.getName().equals("content.json")) {
                    JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    // Advertising reuses the scan durations, and one threshold serves both, so
                    // content(1, 0.1, 1) lets one idle cycle trip the threshold.
                    json.getJSONObject("configuration").getJSONObject("interactionManager")
                            .put("scannerScanDuration", scan).put("scannerSilenceDuration", silence)
                            .put("advertiseDuration", scan).put("advertiseSilenceDuration", silence)
                            .put("scannerSanityCycleThreshold", threshold).put("advertiseSanityCycleThreshold", threshold);
                    body = json.toString().getBytes(StandardCharsets.UTF_8);
                }
                // A fresh entry, not the source one, so size and checksum are computed for the
                // possibly rewritten body.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(body);
            }
        }
        host.content(zip.getPath());
    }

    private void start() throws Exception {
        Pointr.with(host.activity.getApplicationContext(), new LicenseKeyMap(Collections.singletonMap(PointrEnvironment.PROD, "key")),
                PointrEnvironment.PROD, Plog.LogLevel.ERROR);
        pointr = Pointr.getPointr();
        pointr.start();
        host.runBehindTheLicence(pointr);
        // The configuration update follows the licence step, as in the SDK's own start.
        pointr.onConfigurationUpdate();
        manager = pointr.getInteractionManager();
        // Lets the jobs begin before a test feeds sightings.
        host.waitFor(300);
    }

    /**
     * Identifier of an interacting iBeacon: the upper-case UUID, major and minor joined by dashes;
     * major 1, minor 10 ends in "-1-10".
     */
    private String iBeacon(int major, int minor) {
        return BEACON.toString().toUpperCase() + "-" + major + "-" + minor;
    }

    /** The scan result of a device that advertises a service UUID (complete list of 128-bit UUIDs). */
    private void serviceAdvertisement(BluetoothDevice device, UUID service, int rssi) {
        // BLE carries 128-bit UUIDs little-endian, so the big-endian bytes are copied in reverse
        // below.
        ByteBuffer uuid = ByteBuffer.allocate(16).putLong(service.getMostSignificantBits()).putLong(service.getLeastSignificantBits());
        // 21 bytes: a flags structure (length 2, type 0x01, value 0x06), then a complete list of
        // 128-bit UUIDs (length 17 = 1 type byte + 16 UUID bytes, type 0x07).
        byte[] record = new byte[21];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06; record[3] = 17; record[4] = 0x07;
        for (int i = 0; i < 16; i++) record[5 + i] = uuid.get(15 - i);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        // A copy, so a callback that stops or restarts scanning cannot change the list being
        // iterated.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        host.waitFor(200);
    }

    private boolean fed(int major, int minor) {
        // Injects an iBeacon sighting at -60 and reports whether the manager now lists it.
        host.ble(BEACON, major, minor, -60);
        host.waitFor(200);
        return manager.getInteractingDevices().contains(iBeacon(major, minor));
    }

    private Map<Integer, byte[]> advertised() {
        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // Only manufacturer data under company id 0x004C is returned; the map is empty before
        // anything was advertised.
        return data == null ? Collections.emptyMap() : Collections.singletonMap(0x004C, data.getManufacturerSpecificData().get(0x004C));
    }

    /**
     * Delivers a session update through the manager's user-manager listener callback.
     */
    private void session(String identifier) {
        ((UserManager.Listener) manager).onUserManagerUserSessionUpdated(new UserSession(identifier));
        host.waitFor(100);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void idleFor(long seconds) {
        // Advances the main looper's clock, running the delayed tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.waitFor(100);
    }

    @Test
    public void aNearbyIBeaconIsFedAsAnInteraction() throws Exception {
        content(10, 20, 5);
        start();
        host.ble(BEACON, 1, 10, -60);
        host.waitFor(200);
        assertEquals(Collections.singletonList(iBeacon(1, 10)), manager.getInteractingDevices());
        // From 0 to now covers every interaction recorded so far.
        List<Interaction> interactions = manager.getInteractions(0, System.currentTimeMillis());
        assertEquals(1, interactions.size());
        assertEquals(-60, interactions.get(0).getRssi());
    }

    @Test
    public void aDeviceAdvertisingTheServiceIsReadOverGattAndFedByItsId() throws Exception {
        content(10, 20, 5);
        start();
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:00:42");
        serviceAdvertisement(device, IOS_SERVICE, -70);
        BluetoothGattService service = new BluetoothGattService(IOS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic id = new BluetoothGattCharacteristic(CHAR_DEVICE_ID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        id.setValue("phone-42".getBytes(StandardCharsets.UTF_8));
        BluetoothGattCharacteristic rssi = new BluetoothGattCharacteristic(CHAR_RSSI, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // The RSSI characteristic is one signed byte.
        rssi.setValue(new byte[]{-59});
        service.addCharacteristic(id);
        service.addCharacteristic(rssi);
        // The sighting has already made the manager connect, so its GATT object exists; the
        // service is added before the connection is reported so that discovery finds it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        host.waitFor(200);
        assertEquals(Collections.singletonList("phone-42"), manager.getInteractingDevices());
        // a later sighting is fed without a second connection
        serviceAdvertisement(device, IOS_SERVICE, -65);
        // Two interactions but one GATT object: the second sighting reuses the id read the first
        // time.
        assertEquals(2, manager.getInteractions(0, System.currentTimeMillis()).size());
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void aSessionReportedLaterStartsAdvertisingItsIdentifier() throws Exception {
        content(10, 20, 5);
        start();
        assertTrue(advertised().isEmpty());
        // Identifier 0001000A is advertised as major 1 and minor 10.
        session("0001000A");
        byte[] beacon = advertised().get(0x004C);
        // Frame layout: two bytes before the UUID, UUID at 2–17, major at 18–19, minor at 20–21,
        // all big-endian.
        ByteBuffer data = ByteBuffer.wrap(beacon);
        assertEquals(BEACON, new UUID(data.getLong(2), data.getLong(10)));
        assertEquals(1, data.getShort(18));
        assertEquals(10, data.getShort(20));
    }

    @Test
    public void aSessionWithoutIdentifierIsNotAdvertised() throws Exception {
        content(10, 20, 5);
        start();
        // An empty identifier gives no advertisement at all.
        session("");
        assertTrue(advertised().isEmpty());
    }

    @Test
    public void stopEndsScanningAndASecondStartScansAgain() throws Exception {
        content(10, 20, 5);
        start();
        manager.stop();
        // Each check uses a new minor, so the check after the restart cannot be met by an earlier
        // sighting.
        assertFalse(fed(1, 1));
        manager.start();
        host.waitFor(200);
        assertTrue(fed(1, 2));
    }

    @Test
    public void aConfigurationUpdateRebuildsTheScannerConfiguration() throws Exception {
        content(10, 20, 5);
        start();
        Field field = Pointr.class.getDeclaredField("bleDeviceScanner");
        field.setAccessible(true);
        Object scanner = field.get(pointr);
        // A random beacon UUID no longer matches BEACON, so sightings are not fed until the
        // runtime configuration update rebuilds the scanner configuration.
        scanner.getClass().getMethod("onConfigurationUpdate", com.brabevel.BleDeviceScannerConfiguration.class).invoke(scanner,
                new com.brabevel.BleDeviceScannerConfiguration(UUID.randomUUID().toString(), IOS_SERVICE.toString(), CHAR_DEVICE_ID.toString(),
                        CHAR_RSSI.toString(), 10f, 20f, 5, 3, 3));
        host.waitFor(200);
        assertFalse(fed(2, 1));
        pointr.getConfigurationManager().updateRuntimeConfiguration(new com.brabevel.core.configuration.MutableConfiguration());
        host.waitFor(300);
        assertTrue(fed(2, 2));
    }

    @Test
    public void bluetoothOffThenOnRestartsScanning() throws Exception {
        content(10, 20, 5);
        start();
        // Off and then on again must restart scanning without a new start().
        host.bluetooth(false);
        host.bluetooth(true);
        host.waitFor(300);
        assertTrue(fed(3, 1));
    }

    @Test
    public void stuckScanningStopsBlePowerCyclesBluetoothAndWarns() throws Exception {
        // One idle cycle trips the threshold; the 1200 ms wait covers a full scan cycle and its
        // silence.
        content(1, 0.1, 1);
        start();
        host.waitFor(1200);
        // With no connected profile the recovery power-cycles Bluetooth and posts warning 2001.
        assertFalse(adapter.isEnabled());
        assertEquals("SiteCare needs your attention",
                shadowOf(notifications()).getNotification(2001).extras.getString("android.title"));
        // the system reports Bluetooth off, and the recycler switches it on again
        host.bluetooth(false);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void withAConnectedProfileBleRestartsAfter30sWithoutPowerCycle() throws Exception {
        // A connected A2DP profile makes the recovery skip the power cycle and restart BLE after a
        // delay instead.
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
        content(1, 0.1, 1);
        start();
        // the recovery timer still works after a stop and a second start
        manager.stop();
        manager.start();
        host.waitFor(1200);
        assertTrue(adapter.isEnabled());
        assertNotNull(shadowOf(notifications()).getNotification(2001));
        // 29 s is still short of the restart; the next second reaches it.
        idleFor(29);
        assertFalse(fed(4, 1));
        idleFor(1);
        // the result also reports recovery, which removes the warning
        assertTrue(fed(4, 2));
        assertNull(shadowOf(notifications()).getNotification(2001));
    }
}
