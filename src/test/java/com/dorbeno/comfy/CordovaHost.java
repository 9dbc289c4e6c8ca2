package com.dorbeno.comfy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.brabevel.core.management.Pointr;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the web page and the device for MainActivity under Robolectric: plugin calls go through the
 * activity's own PluginManager, as the JavaScript bridge sends them, and every PluginResult sent
 * back is recorded. Shared by the launcher (Start) and the tests.
 */
public class CordovaHost {

    /** One PluginResult as the page receives it. */
    public static final class Result {
        public final String callbackId;
        public final PluginResult result;

        Result(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            this.result = result;
        }

        public String status() {
            return PluginResult.Status.values()[result.getStatus()].name();
        }

        public String message() {
            switch (result.getMessageType()) {
                case PluginResult.MESSAGE_TYPE_STRING:
                    return result.getStrMessage();
                case PluginResult.MESSAGE_TYPE_NULL:
                    return "null";
                default:
                    return result.getMessage();
            }
        }

        @Override
        public String toString() {
            return callbackId + " " + status() + " keep=" + result.getKeepCallback() + " " + message();
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<Result> results = new ArrayList<>();
    /** MainActivity and the app's own activities started since, newest last. */
    public final List<Activity> activities = new ArrayList<>();
    private final PluginManager pluginManager;
    private final Set<ShadowActivity.PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private int nextCallback;

    public CordovaHost() {
        // the device has Bluetooth LE
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(activity = controller.get());
        try {
            CordovaWebView appView = (CordovaWebView) field(activity, "appView");
            // the page has loaded (Robolectric's WebView loads nothing), which ends Cordova's load timeout
            ((CordovaWebViewEngine.Client) field(appView.getEngine(), "client")).onPageFinishedLoading(appView.getUrl());
            pluginManager = appView.getPluginManager();
            final CordovaWebView webView = (CordovaWebView) field(pluginManager, "app");
            Object recording = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                        if (method.getName().equals("sendPluginResult")) {
                            synchronized (results) {
                                results.add(new Result((String) args[1], (PluginResult) args[0]));
                            }
                        }
                        try {
                            return method.invoke(webView, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            Field app = PluginManager.class.getDeclaredField("app");
            app.setAccessible(true);
            app.set(pluginManager, recording);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Sends one call as the JavaScript bridge does; returns its callback id. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + (++nextCallback);
        pluginManager.exec(service, action, callbackId, jsonArgs);
        idle();
        return callbackId;
    }

    /** The results recorded for one callback id, in the order they were sent. */
    public List<Result> results(String callbackId) {
        List<Result> found = new ArrayList<>();
        synchronized (results) {
            for (Result r : results) {
                if (r.callbackId.equals(callbackId)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms pass on the clock and in real time, running the main looper and background threads. */
    public void waitFor(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            long step = Math.min(10, end - SystemClock.uptimeMillis());
            try {
                Thread.sleep(step);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
        idle();
    }

    /**
     * Starts an activity of the app that the app asked for, as the system does; returns false for
     * screens of other apps (settings, permission dialogs, ...), which are not here.
     */
    public boolean launch(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
            return false;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(type, intent).setup().get());
        } catch (ClassNotFoundException e) {
            return false;
        }
        idle();
        return true;
    }

    /**
     * The user grants permissions (none: the user denies); the permission dialog on top, the pending
     * request of the newest activity that asked, is answered as the system does, with the grant state
     * of each permission it asked for.
     */
    public void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            names.add(permission.contains(".") ? permission : "android.permission." + permission);
        }
        shadowOf(app).grantPermissions(names.toArray(new String[0]));
        for (int a = activities.size() - 1; a >= 0; a--) {
            Activity asking = activities.get(a);
            ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
            if (!asking.isFinishing() && request != null && answered.add(request)) {
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
                }
                Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                ReflectionHelpers.callInstanceMethod(Activity.class, asking, "dispatchActivityResult",
                        ClassParameter.from(String.class, "@android:requestPermissions:"),
                        ClassParameter.from(int.class, request.requestCode),
                        ClassParameter.from(int.class, Activity.RESULT_OK),
                        ClassParameter.from(Intent.class, answer),
                        ClassParameter.from(String.class, "permission dialog"));
                break;
            }
        }
        idle();
    }

    /** Puts a content file in the app's files directory as PointrContent.zip, the com.brabevel core's offline content. */
    public void content(String zip) throws IOException {
        Files.copy(Paths.get(zip), new File(activity.getFilesDir(), "PointrContent.zip").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Waits until the core's thread has refused the licence (the stand-in refuses every licence):
     * that thread sets the state, stores it, then checks it again, so it has to finish first.
     */
    public void awaitLicenceRefused(Pointr pointr) {
        for (int i = 0; i < 100 && (pointr.getState() != Pointr.State.FAILED_VALIDATION
                || pointr.getKeyValueStore().getLong("POINTR_STATE") != -1); i++) waitFor(20);
        waitFor(20);
    }

    /** After the refusal, sets RUNNING through Pointr.setState as the core does after a valid licence. */
    public void runBehindTheLicence(Pointr pointr) {
        awaitLicenceRefused(pointr);
        ReflectionHelpers.callInstanceMethod(pointr, "setState", ClassParameter.from(int.class, Pointr.State.RUNNING.getVal()));
    }

    /** A fix from the device's location service (GPS provider). */
    public void location(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        idle();
    }

    /** The user switches Bluetooth on or off; the system broadcasts the state change. */
    public void bluetooth(boolean on) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        int previous = adapter.getState();
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        shadowOf(adapter).setState(state);
        shadowOf(adapter).setEnabled(on);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    /** The scan record of an iBeacon advertisement (Apple manufacturer data, type 0x02 0x15). */
    public static byte[] iBeaconRecord(UUID uuid, int major, int minor) {
        ByteBuffer record = ByteBuffer.allocate(30);
        record.put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
        record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        record.putShort((short) major).putShort((short) minor).put((byte) -59);
        return record.array();
    }

    /** An iBeacon advertisement delivered to the active BLE scan callbacks. */
    public void ble(UUID uuid, int major, int minor, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        byte[] bytes = iBeaconRecord(uuid, major, minor);
        BluetoothDevice device = adapter.getRemoteDevice(String.format("C0:FF:EE:%02X:%02X:%02X",
                (major >> 8) & 0xFF, major & 0xFF, minor & 0xFF));
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, bytes);
        }
        if (adapter.getBluetoothLeScanner() != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi,
                    SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        idle();
    }
}
