package com.brabevel.core.nativecore.standin;

import android.util.Log;

import com.brabevel.core.configuration.Configuration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.configuration.GeofenceManagerConfiguration;
import com.brabevel.core.configuration.InteractionManagerConfiguration;
import com.brabevel.core.configuration.PositionManagerConfiguration;
import com.brabevel.core.configuration.SdkConfiguration;
import com.brabevel.core.interaction.model.Interaction;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.internal.PositionManagerImpl;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.PointrParams;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.PositioningTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the native core object that createCppPointrObject0 builds for a Pointr: its content,
 * its parts (one handle per manager, each with its listeners), the licence step, which always refuses,
 * the key-value storage ({@code <pointrDirectory>/PointrStorage.properties}), positions from fed beacons
 * and GPS fixes while the Pointr is RUNNING and started, and interactions. Listeners and the Pointr's
 * up-calls run on the core's own background thread.
 */
final class Core {
    static final String TAG = "Multiplatform";
    /** The last core built; deserialized locations look up their level in its content. */
    static volatile Core current;

    final Pointr pointr;
    final PointrParams params;
    final Content content;
    private final File storageFile;
    private final Properties storage = new Properties();
    private final Map<String, Part> parts = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "multiplatform");
        thread.setDaemon(true);
        return thread;
    });
    volatile boolean started, online;
    volatile Boolean restartBleWhenCorrupted;
    volatile String proxyUrl;
    volatile Positions.Loc last;
    volatile PositioningTypes.PositioningServiceState serviceState = PositioningTypes.PositioningServiceState.PositioningServiceUnknown;
    volatile int interactionMode;
    final List<Interaction> interactions = new CopyOnWriteArrayList<>();
    /** Objects the SDK handed over for up-calls (location data supplier, interaction manager). */
    volatile Object locationDataSupplier, interactionManager;

    /** One native manager of the core, the object behind its handle. */
    static final class Part {
        final Core core;
        final List<Object> listeners = new CopyOnWriteArrayList<>();

        Part(Core core) {
            this.core = core;
        }
    }

    /** A path session: its path, its state (PathSessionState ordinal) and its listeners. */
    static final class Session {
        final Part part;
        final Positions.Path path;
        volatile int state;
        Object session;

        Session(Part part, Positions.Path path) {
            this.part = part;
            this.path = path;
        }
    }

    /** A listener registered with a part; its handle is what removeListener0 gets back. */
    static final class Wrapper {
        final Object listener;
        final Part part;

        Wrapper(Object listener, Part part) {
            this.listener = listener;
            this.part = part;
        }
    }

    Core(Pointr pointr, PointrParams params) {
        this.pointr = pointr;
        this.params = params;
        this.content = Content.load(new File(params.getPointrDirectory()), params.getEnvironment().name());
        this.storageFile = new File(params.getPointrDirectory(), "PointrStorage.properties");
        try (FileInputStream in = new FileInputStream(storageFile)) {
            storage.load(in);
        } catch (IOException e) {
            // nothing stored yet
        }
        current = this;
    }

    Part part(String name) {
        return parts.computeIfAbsent(name, n -> new Part(this));
    }

    /** Runs on the core's thread; a failing listener is logged. */
    void post(Runnable task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "listener failed", e);
            }
        });
    }

    <T> void each(String part, Class<T> type, Consumer<T> call) {
        post(() -> {
            for (Object listener : part(part).listeners) call.accept(type.cast(listener));
        });
    }

    /** The licence step: CONFIGURING, VALIDATING, then FAILED_VALIDATION, whatever the key. */
    void start() {
        started = true;
        post(() -> {
            setState(Pointr.State.CONFIGURING);
            setState(Pointr.State.VALIDATING);
            Log.w(TAG, "Licence refused for " + params.getEnvironment() + " key " + params.getLicenseKeys().get(params.getEnvironment()));
            setState(Pointr.State.FAILED_VALIDATION);
        });
    }

    private void setState(Pointr.State state) {
        try {
            Method setState = Pointr.class.getDeclaredMethod("setState", int.class);
            setState.setAccessible(true);
            setState.invoke(pointr, state.getVal());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Positions are computed only while started and RUNNING (behind a valid licence). */
    void feedBeacon(String uuid, short major, short minor, int rssi) {
        if (!started || pointr.getState() != Pointr.State.RUNNING) return;
        for (Content.Facility facility : content.facilities()) {
            for (Content.Beacon beacon : facility.beacons) {
                if (beacon.uuid.equalsIgnoreCase(uuid) && (short) beacon.major == major && (short) beacon.minor == minor) {
                    deliver(Positions.fromBeacon(beacon, rssi));
                    return;
                }
            }
        }
    }

    void feedGps(double latitude, double longitude, float accuracy) {
        if (started && pointr.getState() == Pointr.State.RUNNING) deliver(Positions.fromGps(latitude, longitude, accuracy));
    }

    private void deliver(Positions.Loc loc) {
        Positions.Loc previous = last;
        last = loc;
        CalculatedLocation location = new CalculatedLocation(Handles.of(loc));
        post(() -> positionManager().onCalculatedLocation(location));
        if (loc.level != null && (previous == null || previous.level != loc.level)) {
            each("position", PositionManager.Listener.class,
                    l -> l.onPositionManagerDetectedPositionLevelChange(new Level(Handles.of(loc.level))));
        }
    }

    private PositionManagerImpl positionManager() {
        try {
            Field field = Pointr.class.getDeclaredField("positionManager");
            field.setAccessible(true);
            return (PositionManagerImpl) field.get(pointr);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void put(String key, String value) {
        storage.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(storageFile)) {
            storage.store(out, null);
        } catch (IOException e) {
            Log.e(TAG, "storage not written", e);
        }
    }

    synchronized String get(String key) {
        return storage.getProperty(key);
    }

    /** The global configuration (facility null) or that facility's, from the content's "configuration". */
    Configuration configuration(Content.Facility facility) {
        JSONObject c = content.configuration;
        JSONObject g = object(c, "geofence"), i = object(c, "interactionManager");
        List<String> uuids = new ArrayList<>();
        JSONArray list = c.optJSONArray("uuids");
        for (int n = 0; list != null && n < list.length(); n++) uuids.add(list.optString(n));
        String none = "00000000-0000-0000-0000-000000000000";
        return new Configuration(new SdkConfiguration(uuids),
                new PositionManagerConfiguration(restartBleWhenCorrupted != null ? restartBleWhenCorrupted : c.optBoolean("restartBleWhenCorrupted", true),
                        c.optBoolean("coreLocationEnabled", true)),
                new InteractionManagerConfiguration(i.optString("uuidBeacon", none), i.optString("uuidServiceAdvertisingIos", none),
                        i.optString("uuidServiceAdvertisingAndroid", none), i.optString("uuidCharDeviceId", none),
                        i.optString("uuidCharRssiAtOneMeter", none), (float) i.optDouble("scannerScanDuration", 10),
                        (float) i.optDouble("scannerSilenceDuration", 20), i.optInt("scannerSanityCycleThreshold", 5),
                        i.optInt("gattConnectionReadFailureCount", 3), i.optInt("gattDiscoveryFailureCount", 3),
                        (float) i.optDouble("advertiseDuration", 10), (float) i.optDouble("advertiseSilenceDuration", 20),
                        i.optInt("advertiseSanityCycleThreshold", 5), i.optBoolean("enabled", false)),
                new GeofenceManagerConfiguration(g.optLong("scanPeriodForeground", 1100), g.optLong("betweenScanPeriodForeground", 0),
                        g.optLong("scanPeriodBackground", 10000), g.optLong("betweenScanPeriodBackground", 20000)),
                facility == null ? null : new FacilityConfiguration(facility.topLeft[0], facility.topLeft[1],
                        facility.topRight[0], facility.topRight[1], facility.bottomLeft[0], facility.bottomLeft[1]));
    }

    private static JSONObject object(JSONObject parent, String name) {
        JSONObject o = parent.optJSONObject(name);
        return o != null ? o : new JSONObject();
    }
}
