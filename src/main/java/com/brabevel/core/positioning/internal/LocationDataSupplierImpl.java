/*
 * Bridges Android sensor sources into a native positioning core through JNI. BLE scan results are
 * parsed, checked against the configured UUIDs and passed on as RawBeaconData, and GPS fixes are
 * forwarded as coordinates. Circular geofences are registered with Play services, and their
 * transitions come back as GeofenceServiceEvents. start() attaches this instance to the app-state,
 * configuration, Bluetooth-state and location sources, and stop() detaches it. Configuration
 * changes rebuild the scan filter and UUID lists in place and re-register the BLE scanner with
 * foreground or background periods, while Bluetooth and location state changes are reported to
 * native code as PositioningServiceState values.
 */
package com.brabevel.core.positioning.internal;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.brabevel.BleScanCoordinator;
import com.brabevel.BleScanConfig;
import com.brabevel.BeaconPacketParser;
import com.brabevel.BeaconProcessor;
import com.brabevel.CollectionUtils;
import com.brabevel.LocationDataSupplier;
import com.brabevel.LocationProvider;
import com.brabevel.Marker;
import com.brabevel.core.bluetooth.models.RawBeaconData;
import com.brabevel.core.configuration.Configuration;
import com.brabevel.core.configuration.GeofenceManagerConfiguration;
import com.brabevel.core.dataaccess.models.geofence.GeofenceServiceEvent;
import com.brabevel.core.dataaccess.models.geofence.LatLonRadius;
import com.brabevel.core.management.AppStateManager;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.core.receiver.BluetoothStateChangeReceiver;
import com.brabevel.core.receiver.GpsGeofenceBroadcastReceiver;
import com.brabevel.core.util.CppSharedPtr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance serves as the listener for scan results, app state, configuration, Bluetooth state,
 * geofence transitions and location, and start() registers it with each of those sources.
 */
public class LocationDataSupplierImpl implements AppStateManager.Listener,
        ConfigurationManager.Listener, BluetoothStateChangeReceiver.Listener,
        GpsGeofenceBroadcastReceiver.Listener,
        BleScanCoordinator.ScanResultListener,
        LocationProvider.LocationProviderListener,
        Marker, LocationDataSupplier {

    static {
        // Loads the library that implements the native methods at the end of the class; it runs
        // once at class initialisation, before any instance can call them.
        System.loadLibrary("multiplatform");
    }

    private final Context context;
    private final CppSharedPtr nativeCore;
    /**
     * Makes start() and stop() run their bodies once per transition; onBluetoothStateChanged also
     * reads it to decide whether to resume scanning.
     */
    private final AtomicBoolean running;
    private final ConfigurationManager configurationManager;
    /**
     * Filled lazily by getBluetoothAdapter() and left null when the system service has no adapter.
     */
    private BluetoothAdapter bluetoothAdapter;
    private final AppStateManager appStateManager;
    private final LocationProvider locationProvider;
    private final CppSharedPtr nativeLocationSupplier;
    /**
     * The field is never reassigned, so every BleScanConfig built in updateBleScanPeriods holds
     * this same list instance.
     */
    private final List<ScanFilter> scanFilters = new ArrayList<>();
    /**
     * UUID strings that isConfiguredUuid compares against; while it is empty, every beacon is
     * rejected.
     */
    private final List<String> scanUuids = new ArrayList<>();
    private GeofenceManagerConfiguration geofenceConfiguration;
    /**
     * Latest state from AppStateManager; updateBleScanPeriods compares it with 3 to choose the
     * scan periods.
     */
    private int appState;
    private final BleScanCoordinator bleScanner;
    /**
     * Built on first use and then reused, so removeGeofences targets the same intent that
     * addGeofences used.
     */
    private PendingIntent geofencePendingIntent;
    private final GeofencingClient geofencingClient;
    /**
     * Geofences from the last registration; each GeofencingRequest receives a copy of this list.
     */
    private final List<Geofence> geofences = new ArrayList<>();
    // mapping geofence event id (Long) to GeofenceServiceEvent object
    private final LongSparseArray<GeofenceServiceEvent> geofenceEvents;

    /**
     * Reads the geofence configuration, registers this instance with the native core to get a
     * handle, and builds the scan filters so they exist before start(); no listeners are attached
     * here.
     */
    public LocationDataSupplierImpl(CppSharedPtr nativeCore, Context context,
                                    ConfigurationManager configurationManager,
                                    ConfigurationManager configManager,
                                    AppStateManager appStateManager,
                                    LocationProvider locationProvider,
                                    BleScanCoordinator bleScanCoordinator) {
        this.nativeCore = nativeCore;
        this.context = context;
        this.configurationManager = configManager;
        this.appStateManager = appStateManager;
        this.locationProvider = locationProvider;

        Configuration config = configurationManager.getGlobalConfiguration();
        geofenceConfiguration = config.getGeofenceManagerConfiguration();

        this.running = new AtomicBoolean(false);

        this.bleScanner = bleScanCoordinator;
        
        geofenceEvents = new LongSparseArray<>();

        // Passes the core handle and this instance to the native factory, and the handle it
        // returns is kept.
        nativeLocationSupplier = createAndSetNativeLocationDataSupplier0(nativeCore, this);
        geofencingClient = LocationServices.getGeofencingClient(context);
        updateScanFilters();
    }

    @Override
    public void onScanStopped() {

    }

    @Override
    public void onScanResult(ScanResult recordResult) {
        // Only the RSSI and the raw advertisement bytes of the ScanResult are used.
        processScanRecord(recordResult.getRssi(), recordResult.getScanRecord().getBytes());
    }

    /**
     * Turns one advertisement into RawBeaconData and drops it if the parser rejects the packet,
     * the UUID is missing, or the UUID is not configured; the result is stamped with wall-clock
     * milliseconds and fed to native code.
     */
    private void processScanRecord(int rssi, byte[] scanRecord) {
        final Map<String, Object> advertisementData = BeaconPacketParser.parseAdvertisement(scanRecord);
        if (advertisementData == null) {
            Plog.v("Found bluetooth scan record does not comply with iBeacon convention.");
            return;
        }
        RawBeaconData.Builder builder = new RawBeaconData.Builder();
        final String uuid = (String)advertisementData.get("kPTRUuidKey");
        if (uuid == null || TextUtils.isEmpty(uuid)) {
            Plog.w("UUID is empty. Can't process scan result");
            return;
        }

        // This check is needed on top of the scan filters, because the manufacturer-data filter
        // from updateScanFilters lets through packets with any UUID.
        if (!isConfiguredUuid(uuid)) {
            Plog.v("Doesn't match UUID's");
            return;
        }

        Map<String, String> advertisementDataMap = new ArrayMap<>();
        boolean missingAdvertisements = false;
        Object firmvareVersion = advertisementData.get("kPTRFirmwareKey");
        if (firmvareVersion == null || firmvareVersion.equals("")) {
            missingAdvertisements = true;
        } else {
            advertisementDataMap.put("kPTRFirmwareKey", firmvareVersion.toString());
        }
        Object batteryLevel = advertisementData.get("kPTRBatteryKey");
        if (batteryLevel == null || batteryLevel.equals("")) {
            missingAdvertisements = true;
        } else {
            advertisementDataMap.put("kPTRBatteryKey", batteryLevel.toString());
        }
        Object uniqueName = advertisementData.get("kPTRUniqueNameKey");
        if (uniqueName == null || uniqueName.equals("")) {
            missingAdvertisements = true;
        } else {
            advertisementDataMap.put("kPTRUniqueNameKey", uniqueName.toString());
        }
        // The three optional values are kept all together or not at all: if firmware and battery
        // are present but the unique name is empty, the map ends up with only the tx power entry.
        if (missingAdvertisements) {
            advertisementDataMap.remove("kPTRUniqueNameKey");
            advertisementDataMap.remove("kPTRBatteryKey");
            advertisementDataMap.remove("kPTRFirmwareKey");
        }
        // It is added after the removal step, so tx power survives when the other three are
        // dropped; the cast requires the parser to store it as a String.
        advertisementDataMap.put("kPTRTxPowerKey", (String)advertisementData.get("kPTRTxPowerKey"));

        // The casts require the parser to store major and minor as Short values; the builder is
        // created before the checks but only filled in here.
        RawBeaconData rawBeaconData = builder.setUuid(uuid)
                .setRssi(rssi)
                .setMajor((short)advertisementData.get("kPTRMajorKey"))
                .setMinor((short)advertisementData.get("kPTRMinorKey"))
                .setAdvertisementData(advertisementDataMap)
                .setTimestamp(System.currentTimeMillis())
                .build();
        // Notifies the beacon processor singleton before the data goes to native code.
        BeaconProcessor.getInstance().onBeaconScanned();
        feedBeaconData0(nativeCore, rawBeaconData);
    }

    /**
     * The comparison is case-sensitive: configured UUIDs are upper-cased but the scanned one is
     * not, so a configured lower-case UUID matches only if the parser returns that UUID in upper
     * case.
     */
    private boolean isConfiguredUuid(final String uuid) {
        if (scanUuids.isEmpty()) {
            Plog.e("Configuration UUID list is empty - will ignore beacon reading");
            return false;
        }
        for (final String anUuid : scanUuids) {
            if (uuid.equals(anUuid.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing while already running. Listeners are attached first, then the scan periods and
     * filters are refreshed so the scanner runs with the current configuration. If Bluetooth is
     * absent or off, the scan listener is removed again until onBluetoothStateChanged sees
     * STATE_ON.
     */
    public synchronized void start() {
        if (this.running.get()) {
            Plog.v("Bluetooth Adapter Wrapper is already started.");
            return;
        }
        this.running.set(true);
        this.appStateManager.addListener(this);
        this.configurationManager.addListener(this);
        this.appState = this.appStateManager.getAppState();
        updateBleScanPeriods();
        updateScanFilters();

        // Any exception while registering the Bluetooth state receiver is logged, and start()
        // carries on so location updates still begin.
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                BluetoothStateChangeReceiver.getInstance().registerListener(this.context, this);
            } else {
                Plog.w("BT is not supported, can't register bluetooth state change listener");
            }
        } catch (Exception exception){
            Plog.e("Exception while trying to start location data supplier, bluetoothStateReceiver - " + exception.getMessage());
        }
        // getBluetoothAdapter() caches its result, so the adapter is looked up at most once even
        // though it is called twice here.
        if (getBluetoothAdapter() == null || !getBluetoothAdapter().isEnabled()) {
            bleScanner.unregisterListener(this);
        }
        // From here on, GPS fixes arrive in onLocationChanged and are fed to native code.
        locationProvider.addListener(this);
        locationProvider.startUpdates();
    }

    /**
     * Replaces the whole registered set: the earlier registration, the local list and the
     * id-to-event map are all cleared before the new geofences are built. Without fine location
     * permission, only the local geofence list is cleared, and the event map and any earlier
     * registration stay as they were.
     */
    public void registerGeofenceEventsToGoogle(List<GeofenceServiceEvent> geofenceServiceEvents) {
        boolean permissionGranted = ContextCompat.checkSelfPermission(this.context.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            Plog.w("Gps Geofencing wont work, you have to give permission to location.");
            geofences.clear();
            return;
        }
        // removeGeofences also detaches the broadcast listener, which is attached again below only
        // if at least one geofence gets built.
        removeGeofences();
        geofences.clear();
        geofenceEvents.clear();
        for (GeofenceServiceEvent geofenceEvent : geofenceServiceEvents) {
            final LatLonRadius currGeofenceLatLonRadius = geofenceEvent.getLatLonRadius();
            // An event without a position is skipped; the others are still registered.
            if (currGeofenceLatLonRadius == null) {
                continue;
            }

            // The request id is the event id as decimal text, or "0" when the id is null, and
            // onGeofenceTransition parses it back to find the event. The radius is narrowed to
            // float, and the regions never expire and fire on both enter and exit.
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(String.valueOf(geofenceEvent.getId() != null ? geofenceEvent.getId() : 0L))
                    .setCircularRegion(currGeofenceLatLonRadius.getLat(), currGeofenceLatLonRadius.getLon(), (float) (currGeofenceLatLonRadius.getRadius()))
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();
            geofences.add(geofence);
            Long geofenceId = geofenceEvent.getId();
            // A null id is registered and stored under 0, so a transition for it finds the event.
            if (geofenceId == null) {
                Plog.e("`GeofenceServiceEvent.id` should not be null");
                geofenceId = 0L;
            }
            this.geofenceEvents.put(geofenceId, geofenceEvent);
        }

        // When no event has a position, nothing is registered and the listener stays detached, so
        // no transitions are delivered.
        if (geofences.isEmpty()) {
            return;
        }

        GpsGeofenceBroadcastReceiver.addListener(this);
        // The call completes asynchronously, and success or failure is only logged, so the caller
        // is never told whether registration worked.
        geofencingClient.addGeofences(buildGeofencingRequest(), this.getGeofencePendingIntent())
                .addOnSuccessListener(unused -> {
                    onGeofencesAdded(unused);
                })
                .addOnFailureListener(e -> {
                    onGeofencesAddFailed(e);
                });
    }

    private static void onGeofencesAdded(Void unused) {
        Plog.v("Geofences added");
    }

    private static void onGeofencesAddFailed(Exception e) {
        Plog.w("Exception while adding geofences - " + e.getMessage());
    }

    private void removeGeofences() {
        GpsGeofenceBroadcastReceiver.removeListener(this);
        geofencingClient.removeGeofences(this.getGeofencePendingIntent())
                .addOnSuccessListener(unused -> {
                    onGeofencesRemoved(unused);
                })
                .addOnFailureListener(e -> {
                    onGeofencesRemoveFailed(e);
                });
    }

    private static void onGeofencesRemoved(Void unused) {
        Plog.i("Geofences removed");
    }

    private static void onGeofencesRemoveFailed(Exception e) {
        Plog.w("Geofences could not be removed. Error = " + e.getMessage());
    }

    /**
     * Cached so that the add and remove calls pass the same PendingIntent. From API 31 (S) an
     * explicit mutability flag is required, so FLAG_MUTABLE is added there.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, GpsGeofenceBroadcastReceiver.class);
        intent.setAction("startGpsGeofencing");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }

    /**
     * INITIAL_TRIGGER_ENTER gives an enter transition right after registration if the device is
     * already inside a region; the list is copied so that later clears of geofences leave the
     * request unchanged.
     */
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(new ArrayList<>(geofences));
        return builder.build();
    }

    /**
     * Maps each request id back to its stored event, sets type 0 for enter or 1 for exit, and
     * passes the event to native code. Ids with no stored event are skipped. Any other transition
     * type leaves the type the event already had, and the same event object is changed in place on
     * each transition.
     */
    @Override
    public void onGeofenceTransition(List<String> geofenceIds, int transitionType) {
        for (String id : geofenceIds) {
            long geofenceId = Long.parseLong(id);
            GeofenceServiceEvent event = geofenceEvents.get(geofenceId);
            if (event == null) {
                continue;
            }
            if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                event.setEventType(0);
            } else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                event.setEventType(1);
            }
            Plog.d("Advertising geofence event " + event.getId());
            advertiseGeofenceEvent0(nativeCore, event);
        }
    }

    /**
     * Undoes start() and also removes the scan listener in every case; geofences registered
     * through registerGeofenceEventsToGoogle stay registered.
     */
    public synchronized void stop() {
        if (!this.running.get()) {
            Plog.v("Bluetooth Adapter Wrapper is already stopped.");
            return;
        }
        this.running.set(false);
        this.appStateManager.removeListener(this);
        bleScanner.unregisterListener(this);
        this.configurationManager.removeListener(this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                BluetoothStateChangeReceiver.getInstance().unregisterListener(this.context, this);
            } catch (IllegalArgumentException exception) {
                Plog.w("BT status receiver is not registered - cannot unregister : " + exception);
            }
        }
        locationProvider.removeListener(this);
        locationProvider.stopUpdates();
    }

    /**
     * Fetches the adapter from BluetoothManager and caches it. It returns null when there is no
     * adapter or a SecurityException occurs, and it tries again on the next call while the cache
     * is still null.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        try {
            if (bluetoothAdapter == null) {
                final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = manager.getAdapter();
                if (bluetoothAdapter == null) {
                    Plog.w("Failed to construct a BluetoothAdapter");
                }
            }
        } catch (SecurityException e) {
            Plog.e("Cannot construct bluetooth adapter.  Security Exception");
        }
        return bluetoothAdapter;
    }

    private void advertiseServiceState(PositioningTypes.PositioningServiceState state) {
        advertiseBeaconDataServiceState0(nativeCore, state);
    }

    /**
     * Each app-state change re-registers the scanner, so the scan periods switch between
     * foreground and background.
     */
    @Override
    public void onAppStateManagerChangeState(final int newState, final int oldState) {
        appState = newState;
        updateBleScanPeriods();
    }

    /**
     * The filters are rebuilt before the scanner is re-registered, so the new BleScanConfig uses
     * the current UUIDs and periods.
     */
    @Override
    public void onConfigurationUpdate() {
        Configuration config = configurationManager.getGlobalConfiguration();
        updateScanFilters();
        geofenceConfiguration = config.getGeofenceManagerConfiguration();
        updateBleScanPeriods();
    }

    /**
     * Registers this listener again with a new BleScanConfig on every call. It is skipped when the
     * global instance or its configuration manager is absent, or when core location is disabled;
     * the enable flag is read from the global instance's configuration manager, not from the
     * injected field.
     */
    private void updateBleScanPeriods() {
        final Pointr pointr = Pointr.getPointr();
        if (pointr == null || pointr.getConfigurationManager() == null) {
            Plog.w("Pointr isn't started. Won't update BLE scan periods.");
            return;
        }
        final ConfigurationManager manager = pointr.getConfigurationManager();
        final boolean isEnabled =  manager.getGlobalConfiguration().getPositionManagerConfiguration().getIsCoreLocationEnabled();
        if (!isEnabled) {
            Plog.w("isCoreLocationEnabled is set to false. Won't update BLE scan periods.");
            return;
        }
        // app state 3 is the foreground state, so any other state scans with the background periods
        if (appState != 3) {
            Plog.v("get the le scanner to background.");
            bleScanner.registerListener(new BleScanConfig(geofenceConfiguration.getScanPeriodBackground(), geofenceConfiguration.getBetweenScanPeriodBackground(), scanFilters), this);
        } else {
            Plog.v("get the le scanner to foreground.");
            bleScanner.registerListener(new BleScanConfig(geofenceConfiguration.getScanPeriodForeground(), geofenceConfiguration.getBetweenScanPeriodForeground(), scanFilters), this);
        }
    }

    /**
     * Checks coarse location permission, then whether an adapter exists, then whether it is
     * enabled, and the first check that fails decides the returned state.
     */
    public PositioningTypes.PositioningServiceState getState() {
        boolean permissionGranted = ContextCompat.checkSelfPermission(this.context.getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            return PositioningTypes.PositioningServiceState.PositioningServiceNotAuthorised;
        }

        if (BluetoothAdapter.getDefaultAdapter() == null) {
            return PositioningTypes.PositioningServiceState.PositioningServiceUnsupportedHardware;
        }

        boolean isOn = BluetoothAdapter.getDefaultAdapter().isEnabled();

        if (isOn) {
            return PositioningTypes.PositioningServiceState.PositioningServiceOK;
        }
        return PositioningTypes.PositioningServiceState.PositioningServiceNoBluetooth;
    }

    /**
     * Location time is in epoch milliseconds, which fits the native timestamp_ms parameter.
     */
    @Override
    public void onLocationChanged(Location location) {
        feedGpsData0(nativeCore, location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getTime());
    }

    /**
     * Intermediate states such as STATE_TURNING_ON or STATE_TURNING_OFF are reported as
     * PositioningServiceUnknown.
     */
    @Override
    public void onBluetoothStateChanged(final int state) {
        PositioningTypes.PositioningServiceState positioningState = PositioningTypes.PositioningServiceState.PositioningServiceUnknown;
        if (state == BluetoothAdapter.STATE_OFF) {
            positioningState = PositioningTypes.PositioningServiceState.PositioningServiceNoBluetooth;
        } else if (state == BluetoothAdapter.STATE_ON) {
            positioningState = PositioningTypes.PositioningServiceState.PositioningServiceOK;
            // start() removed the scan listener while Bluetooth was off: scanning resumes here
            if (running.get()) {
                updateBleScanPeriods();
            }
        }
        advertiseServiceState(positioningState);
    }

    /**
     * Location turned off is reported as a general error state.
     */
    @Override
    public void onLocationDisabled() {
        advertiseServiceState(PositioningTypes.PositioningServiceState.PositioningServiceError);
    }

    /**
     * Reports OK without looking at the Bluetooth state.
     */
    @Override
    public void onLocationEnabled() {
        advertiseServiceState(PositioningTypes.PositioningServiceState.PositioningServiceOK);
    }

    /**
     * Builds one service-UUID filter for each configured UUID, plus a manufacturer-data filter
     * with empty data that matches any packet carrying that manufacturer id. A malformed UUID
     * makes ParcelUuid.fromString throw inside the loop, before either shared list has changed.
     */
    private void updateScanFilters() {
        final List<String> uuidList = configurationManager.getGlobalConfiguration()
                .getSdkConfiguration()
                .getUuidList();
        final List<ScanFilter> newFilters = new ArrayList<>();
        for (final String uuid : uuidList) {
            final ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString(uuid))
                    .build();
            newFilters.add(filter);
        }
        newFilters.add(new ScanFilter.Builder()
                .setManufacturerData(76, new byte[]{})
                .build());
        // Contents are replaced in place under each list's lock, so BleScanConfig objects
        // holding the same list see the new filters.
        synchronized (scanFilters) {
            CollectionUtils.replaceContents(scanFilters, newFilters);
        }
        synchronized (scanUuids) {
            CollectionUtils.replaceContents(scanUuids, uuidList);
        }
    }

    /**
     * Public entry point for beacon data built elsewhere; it skips the parsing and UUID check that
     * processScanRecord performs.
     */
    public void feedBeaconData(RawBeaconData rawBeaconData) {
        feedBeaconData0(nativeCore, rawBeaconData);
    }

    /**
     * Called once from the constructor, and its result is stored in nativeLocationSupplier.
     */
    private native CppSharedPtr createAndSetNativeLocationDataSupplier0(CppSharedPtr nativeCorePtr,
                                                                        LocationDataSupplierImpl locationDataSupplier);

    private native void feedBeaconData0(
            CppSharedPtr nativeLocationDataSupplierPtr,
            RawBeaconData rawBeaconData
    );

    private native void advertiseGeofenceEvent0(CppSharedPtr nativeCorePtr,
                                                GeofenceServiceEvent event);

    private native void advertiseBeaconDataServiceState0(CppSharedPtr nativeCorePtr,
                                                         PositioningTypes.PositioningServiceState state);

    private native void feedGpsData0(CppSharedPtr nativeCorePtr,
                                     double latitude, double longitude,
                                     float accuracy, long timestamp_ms);
}
