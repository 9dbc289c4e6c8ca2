package com.philips.indoorpositioning.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.dorbeno.comfy.CordovaHost;
import com.philips.codedlightcommon.PermissionRequestTest;
import com.philips.indoorpositioning.library.IndoorPositioning.Listener.Error;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class IndoorPositioningTest {
    private static final UUID BEACONS = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    /**
     * Each line names a beacon UUID, major and minor; beacon 1/1 is read back below as latitude
     * 52.0 and floor level 0.
     */
    private static final String CONFIGURATION = BEACONS + " 1 1 52.0 4.0 0\n" + BEACONS + " 1 2 53.0 5.0 1\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<String, Object>> locations = new ArrayList<>();
    private final List<Error> errors = new ArrayList<>();
    private final IndoorPositioning.Listener listener = new IndoorPositioning.Listener() {
        @Override
        public void didUpdateHeading(Map<String, Object> heading) {
        }

        @Override
        public void didUpdateLocation(Map<String, Object> location) {
            locations.add(location);
        }

        @Override
        public void didFailWithError(Error error) {
            errors.add(error);
        }
    };
    private CordovaHost host;

    @Before
    public void device() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        host = new CordovaHost();
        host.bluetooth(true);
    }

    private IndoorPositioning registered() {
        IndoorPositioning ip = new IndoorPositioning(app);
        // The configuration is passed Base64-encoded.
        ip.setConfiguration(Base64.encodeToString(CONFIGURATION.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        ip.register(listener, new Handler(Looper.getMainLooper()));
        return ip;
    }

    @Test
    public void startStopAndDeinitAsAnAppCallsThem() {
        try {
            // A null context is refused.
            IndoorPositioning.getInstance(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        IndoorPositioning ip = IndoorPositioning.getInstance(app);
        // Until deinit, every call returns the same instance.
        assertSame(ip, IndoorPositioning.getInstance(app));
        try {
            // Starting before a listener is registered throws.
            ip.start();
            fail();
        } catch (NullPointerException expected) {
        }
        ip.register(listener, new Handler(Looper.getMainLooper()));
        ip.start();
        // A second start or stop does not throw; it is reported through the listener, as checked
        // below.
        ip.start();
        assertTrue(ip.isRunning());
        ip.stop();
        ip.stop();
        assertFalse(ip.isRunning());
        // The listener runs on the main-looper handler, so errors are collected only once pending
        // messages have run.
        host.idle();
        assertEquals(List.of(Error.ALREADY_RUNNING, Error.ALREADY_STOPPED), errors);
        assertEquals(ip.getVersionMajor() + "." + ip.getVersionMinor() + "." + ip.getVersionFix(), ip.getVersion());
        assertFalse(ip.getBuildDate().isEmpty());

        // After deinit, start throws again and getInstance builds a new instance.
        ip.deinit();
        assertFalse(ip.isRunning());
        try {
            ip.start();
            fail();
        } catch (NullPointerException expected) {
        }
        IndoorPositioning next = IndoorPositioning.getInstance(app);
        assertNotSame(ip, next);
        next.deinit();
    }

    @Test
    public void aBatchGivesTheConfiguredBeaconWithTheStrongestMeanRssi() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IndoorPositioning ip = registered();
        ip.start();
        host.waitFor(100);
        // The strongest signal, but its UUID is not in the configuration, so it is ignored.
        host.ble(UUID.randomUUID(), 1, 1, -40); // not configured
        host.ble(BEACONS, 1, 1, -60);
        // Beacon 1/2 averages (-50 + -80) / 2 = -65, weaker than 1/1 at -60, so 1/1 must win.
        host.ble(BEACONS, 1, 2, -50);
        host.ble(BEACONS, 1, 2, -80);
        // The pause lets the next advertisement close the batch instead of joining it.
        host.waitFor(300);
        host.ble(BEACONS, 1, 1, -60); // closes the batch
        host.waitFor(100);
        assertEquals(1, locations.size());
        Map<String, Object> location = locations.get(0);
        assertEquals(52.0, (Double) location.get(IndoorPositioning.Listener.LOCATION_LATITUDE), 1e-9);
        assertEquals(0, location.get(IndoorPositioning.Listener.LOCATION_FLOOR_LEVEL));
        ip.deinit();
    }

    @Test
    public void errorsComeBackWithTheirCodes() {
        IndoorPositioning ip = registered();
        // Text that is not a beacon line gives CONFIGURATION_FAILED.
        ip.setConfiguration(Base64.encodeToString("not a beacon".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
        ip.start();
        host.waitFor(100);
        // Denying location gives LOCATION_ACCESS_ERROR.
        PermissionRequestTest.answer(Manifest.permission.ACCESS_FINE_LOCATION, false);
        host.waitFor(100);
        // Changing the mode while running gives CANNOT_SET_PROPERTY_WHILE_RUNNING.
        ip.setMode(IndoorPositioning.IndoorPositioningMode.SIMULATION);
        ip.stop();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ip.start();
        host.waitFor(100);
        // With Bluetooth off, BLUETOOTH_POWERED_OFF comes first, then LOCATION_TIMEOUT after the
        // long wait.
        host.bluetooth(false);
        host.waitFor(5500);
        ip.stop();

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Bluetooth is still off, so BLUETOOTH_POWERED_OFF comes again before LOCATION_DISABLED.
        ip.start();
        host.waitFor(5500);
        assertEquals(List.of(Error.CONFIGURATION_FAILED, Error.LOCATION_ACCESS_ERROR,
                Error.CANNOT_SET_PROPERTY_WHILE_RUNNING, Error.BLUETOOTH_POWERED_OFF, Error.LOCATION_TIMEOUT,
                Error.BLUETOOTH_POWERED_OFF, Error.LOCATION_DISABLED), errors);
        ip.deinit();
    }

    @Test
    public void aStopWhileThePermissionIsAskedHoldsAndTheNextStartScans() {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(app).grantPermissions(fine, Manifest.permission.CAMERA);
        IndoorPositioning ip = registered();
        ip.start();
        host.waitFor(100);
        ip.stop();
        // With the permission withdrawn, the next start has to ask for it.
        shadowOf(app).denyPermissions(fine);
        ip.start();
        host.waitFor(100);
        // Stopped while the permission is still being asked.
        ip.stop();
        PermissionRequestTest.answer(fine, true);
        host.waitFor(100);
        // A grant that arrives after stop must not start location updates.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        ip.start();
        host.waitFor(100);
        // The next start scans with exactly one callback, none left over from the held request.
        assertEquals(1, scanner.getScanCallbacks().size());
        ip.deinit();
    }

    @Test
    public void aChunkedAnswerIsReceived() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // no length: the body is sent chunked
            exchange.getResponseBody().write("venue".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        List<String> received = new CopyOnWriteArrayList<>();
        IPConnection connection = new IPConnection(0, 5f) {
            @Override
            protected KeyManager[] getKeyManagers(String password) {
                return null; // the client certificate comes from the vendor's library
            }

            @Override
            protected void onReceivedData(ByteBuffer out, int length) {
                byte[] data = new byte[length];
                // Rewinds so the read starts at the buffer's beginning whatever position the
                // writer left.
                out.rewind().get(data);
                received.add(new String(data, StandardCharsets.UTF_8));
            }

            @Override
            protected void onError(int error) {
                received.add("error " + error);
            }
        };
        byte[] url = ("http://127.0.0.1:" + server.getAddress().getPort() + "/").getBytes(StandardCharsets.UTF_8);
        // The request is three ints, the second the URL's byte length, followed by the URL bytes.
        connection.in.putInt(0).putInt(url.length).putInt(0).put(url);
        connection.getData();
        // Waits up to 250 × 20 ms = 5 s for data or an error.
        for (int i = 0; i < 250 && received.isEmpty(); i++) host.waitFor(20);
        connection.deinit();
        server.stop(0);
        // The chunked body must arrive whole as one piece, with no error.
        assertEquals(List.of("venue"), received);
    }

    @Test
    public void persistentDataIsReadBackOnlyAtItsSize() {
        IPPlatform.context = app;
        byte[] data = {1, 2, 3, 4, 5};
        assertEquals(0, IPPlatform.writePersistentData("key", ByteBuffer.wrap(data), data.length));
        ByteBuffer wrongSize = ByteBuffer.allocate(6);
        // A size other than the stored 5 bytes returns 0 and leaves the buffer untouched.
        assertEquals(0, IPPlatform.readPersistentData("key", wrongSize, 6));
        assertArrayEquals(new byte[6], wrongSize.array());
        // A key never written also returns 0.
        assertEquals(0, IPPlatform.readPersistentData("other", ByteBuffer.allocate(5), 5));
        ByteBuffer read = ByteBuffer.allocate(5);
        assertEquals(1, IPPlatform.readPersistentData("key", read, 5));
        assertArrayEquals(data, read.array());
    }
}
