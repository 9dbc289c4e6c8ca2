/*
 * Owns the SDK singleton: it loads the native library, builds one native core object from device
 * and license parameters, and wraps each native manager handle in a Java manager. Pointr.with
 * creates the single instance, start and stop drive the native core and connectivity, and
 * startAsForegroundService also starts and binds PointrService and may hold a partial wake lock.
 * Every lifecycle state change is stored in the key-value store and delivered to listeners on a
 * thread pool, and it enables features on RUNNING or disables them on OFF. Manager getters return
 * null while the state is OFF, and configuration updates start or stop the positioning components
 * according to the core location flag.
 */
package com.brabevel.core.management;

import static com.brabevel.core.management.Pointr.State.OFF;
import static com.brabevel.core.management.Pointr.State.RUNNING;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.core.content.ContextCompat;

import com.brabevel.ApiLevelChecker;
import com.brabevel.AssetExtractor;
import com.brabevel.BleDeviceAdvertiserConfiguration;
import com.brabevel.BleDeviceScannerConfiguration;
import com.brabevel.BleScanCoordinator;
import com.brabevel.ConnectivityAdvertiser;
import com.brabevel.CycledLeScanner;
import com.brabevel.GeofenceEventHandler;
import com.brabevel.GraphManager;
import com.brabevel.KeyValueStore;
import com.brabevel.LocalStorageProvider;
import com.brabevel.LocationDataSupplier;
import com.brabevel.LocationProvider;
import com.brabevel.PositionSimulator;
import com.brabevel.ProxySettingsReader;
import com.brabevel.SessionTracker;
import com.brabevel.WallAccessor;
import com.brabevel.core.augmentedreality.ARController;
import com.brabevel.core.augmentedreality.ARControllerImpl;
import com.brabevel.core.configuration.GeofenceManagerConfiguration;
import com.brabevel.core.configuration.InteractionManagerConfiguration;
import com.brabevel.core.configuration.MutableConfiguration;
import com.brabevel.core.connectivity.PTRConnectivityCoordinator;
import com.brabevel.core.crashlogging.CrashHandler;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.db.InternalKeyValueStore;
import com.brabevel.core.feature.FeatureAvailabilityCoordinator;
import com.brabevel.core.graph.impl.GraphManagerImpl;
import com.brabevel.core.interaction.InteractionManager;
import com.brabevel.core.interaction.ble.BluetoothSanityCoordinator;
import com.brabevel.core.interaction.ble.advertiser.BleDeviceAdvertiser;
import com.brabevel.core.interaction.ble.scanner.BleDeviceScanner;
import com.brabevel.core.interaction.impl.InteractionManagerImpl;
import com.brabevel.core.management.interfaces.PointrListener;
import com.brabevel.core.management.internal.GeofenceManagerImpl;
import com.brabevel.core.management.internal.MaintenanceManagerImpl;
import com.brabevel.core.management.internal.PositionManagerImpl;
import com.brabevel.core.management.models.LicenseKeyMap;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.management.models.PointrParams;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.PathManager;
import com.brabevel.core.pathfinding.PathManagerImpl;
import com.brabevel.core.positioning.internal.LocationDataSupplierImpl;
import com.brabevel.core.sensor.SensorDataSupplierImpl;
import com.brabevel.core.service.PointrService;
import com.brabevel.core.service.PointrServiceParams;
import com.brabevel.core.util.CppSharedPtr;
import com.brabevel.core.util.PTRAdvertiserImpl;
import com.brabevel.core.venue.VenueFacilityManager;
import com.brabevel.core.venue.VenueFacilityManagerImpl;
import com.brabevel.core.wall.impl.WallManagerImpl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Pointr extends PTRAdvertiserImpl<PointrListener> implements ConfigurationManager.Listener {

    static {
        // Runs when the class is first used, so every native method below is linked before an
        // instance can be built or a native call made.
        System.loadLibrary("multiplatform");
    }

    /**
     * Read in the constructor and again in start, so it must be set before Pointr.with; setting it
     * afterwards leaves no handler, and start then only logs a warning.
     */
    public static boolean crashReportingEnabled = false;

    /**
     * The numbers are what applyState stores under POINTR_STATE and what setState receives; the
     * failure states use negative values so they stay apart from the progress states 0 to 4.
     */
    public enum State {
        OFF(0),
        CONFIGURING(1),
        VALIDATING(2),
        REGISTERING(3),
        RUNNING(4),
        FAILED_VALIDATION(-1),
        FAILED_REGISTRATION(-2);

        /**
         * Enum statics are initialised after all constants exist, so this reverse table can safely
         * read every value; it is filled once, e.g. 4 maps to RUNNING and -2 to
         * FAILED_REGISTRATION.
         */
        private static Map<Integer, State> stateByValue = new ArrayMap<>();

        static {
            for (State state : values()) {
                stateByValue.put(state.getVal(), state);
            }
        }

        private final int value;

        State(int i) {
            this.value = i;
        }

        public int getVal() {
            return value;
        }

        /**
         * Overloads the generated valueOf(String); a number with no state, such as 5, returns
         * null.
         */
        public static State valueOf(int i) {
            return stateByValue.get(i);
        }

        @Override
        public String toString() {
            switch (this) {
                case OFF:
                    return "Off";
                case CONFIGURING:
                    return "Configuring";
                case VALIDATING:
                    return "Validating";
                case REGISTERING:
                    return "Registering";
                case RUNNING:
                    return "Running";
                case FAILED_VALIDATION:
                    return "Failed Validation";
                case FAILED_REGISTRATION:
                    return "Failed Registration";
                default:
                    return "Unknown";
            }
        }
    }

    private boolean ready = true;
    /**
     * Starts at OFF, so every guarded manager getter returns null until a state change arrives.
     */
    private State state = OFF;

    private final Context appContext;

    private final SessionTracker sessionTracker;

    /**
     * Handle to the native core object; every native call in this class receives it, and each
     * manager is built from a handle taken from it.
     */
    private final CppSharedPtr cppPointr;
    public final PositionSimulator positionSimulator;

    private final CppSharedPtr cppAuxiliaryHandle;
    private final FeatureAvailabilityCoordinator featureAvailabilityCoordinator;

    private final InteractionManager interactionManager;
    private final MapManager mapManager;
    private final LocationSharingManager locationSharingManager;
    private final PoiManager poiManager;
    private final GeofenceManager geofenceManager;
    private final UserManager userManager;
    private final DataManager dataManager;
    private final PathManager pathManager;
    private final PositionManager positionManager;
    private final MaintenanceManager maintenanceManager;
    private final VenueFacilityManager venueFacilityManager;
    private final ConfigurationManager configurationManager;
    private final WallAccessor wallManager;
    private final GraphManager graphManager;
    private final ARController arController;
    final AppStateManager appStateManager;
    private final KeyValueStore keyValueStore;

    private final LocationProvider locationProvider;

    private final BleDeviceScanner bleDeviceScanner;
    private final BleDeviceAdvertiser bleDeviceAdvertiser;
    private final CycledLeScanner cycledLeScanner;
    private final LocationDataSupplier locationDataSupplier;
    private final SensorDataSupplierImpl sensorDataSupplier;
    private final PTRConnectivityCoordinator connectivityCoordinator;

    /**
     * Listener callbacks run on this pool, so a slow listener does not block the thread that
     * changed the state.
     */
    private final Executor executor = Executors.newCachedThreadPool();
    private CrashHandler crashHandler;

    /**
     * Set once by Pointr.with and returned by getPointr; it stays null until with has run.
     */
    static Pointr instance = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Set when bindService succeeds or the service connects, and cleared only by
     * stopForegroundService, which must know whether unbinding is allowed.
     */
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder handed back by PointrService is cast to its own binder type to reach the
            // running service object.
            PointrService pointrService = ((PointrService.ServiceBinder)service).getService();
            Pointr.this.serviceBound = true;

            // Promotion to a foreground service happens here only from Android O onward; on older
            // versions the plain start in startAsForegroundService is all that runs.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundServiceIfNeeded(pointrService, pointrService.getPointrServiceParams());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until unbindService; the system connects it again on a restart.
        }
    };

    private void applyState(State s) {
        // Repeating the current state is ignored, so listeners, storage and features react to real
        // changes only.
        if (this.state != s) {
            this.state = s;
            // Listeners are notified first; each listener task reads the state field when it runs,
            // so it receives the state current at delivery time.
            this.advertiseState();

            this.keyValueStore.put("POINTR_STATE", s.getVal());

            // Only RUNNING and OFF touch features; the intermediate and failed states leave
            // feature availability as it was.
            if (this.state == RUNNING) {
                this.enableFeatures();
            } else if (this.state == OFF) {
                this.disableFeatures();
            }
        }
    }

    /**
     * Converts a raw numeric state through the lookup table, e.g. 3 becomes REGISTERING, then
     * applies it with the same change rules.
     */
    private void setState(int state) {
        applyState(State.valueOf(state));
    }

    /**
     * The construction order matters. The native object must exist before any manager handle can
     * be taken from it. The configuration manager must exist before anything that reads the global
     * configuration. The app state manager must exist before the BLE scanner, because that
     * scanner checks the foreground state.
     */
    private Pointr(final Context context, final PointrParams params) {
        this.appContext = context.getApplicationContext();

        // The native core must exist first, since every manager handle below is taken from it.
        this.cppPointr = createCppPointrObject0(params);

        // The handler is created only if crash reporting was enabled before construction; start
        // installs it later.
        if (crashReportingEnabled) this.crashHandler = new CrashHandler(this.appContext);
        else Plog.v("CrashHandler is disabled.");

        sessionTracker = new SessionTracker(appContext);

        this.configurationManager = new ConfigurationManagerImpl(getCppConfigurationManager0(this.cppPointr));

        this.appStateManager = new AppStateManagerImpl(getAppStateCppManager0(this.cppPointr), this.appContext);
        this.mapManager = new MapManagerImpl(getCppMapManager0(this.cppPointr));
        this.locationSharingManager = new LocationSharingManagerImpl(getCppLocationSharingManager0(this.cppPointr));
        this.poiManager = new PoiManagerImpl(getCppPoiManager0(this.cppPointr));
        this.geofenceManager = new GeofenceManagerImpl(getCppGeofenceManager0(this.cppPointr), this.appContext, this.configurationManager);
        this.userManager = new UserManagerImpl(getCppUserManager0(this.cppPointr), this.appContext);
        this.dataManager = new DataManagerImpl(getCppDataManager0(this.cppPointr));
        this.pathManager = new PathManagerImpl(getCppPathManager0(this.cppPointr));
        this.positionManager = new PositionManagerImpl(getCppPositionManager0(this.cppPointr));
        this.maintenanceManager = new MaintenanceManagerImpl(getCppMaintenanceManager0(this.cppPointr));
        this.venueFacilityManager = new VenueFacilityManagerImpl(getCppVenueFacilityManager0(this.cppPointr));
        this.wallManager = new WallManagerImpl(getCppWallManager0(this.cppPointr));
        this.graphManager = new GraphManagerImpl(getCppGraphManager0(this.cppPointr));
        this.arController = new ARControllerImpl(getCppARController0(this.cppPointr));

        // The key-value store must precede the feature coordinator, which receives it along with
        // the session tracker.
        this.keyValueStore = new InternalKeyValueStore(getCppInternalDataStorage0(this.cppPointr));
        this.featureAvailabilityCoordinator = new FeatureAvailabilityCoordinator(getFeatureAvailabilityCoordinator0(this.cppPointr), this.appContext, this.keyValueStore, this.sessionTracker);
        this.locationProvider = new LocationProvider(this.configurationManager, this.appStateManager, new LocalStorageProvider(this.appContext), this.featureAvailabilityCoordinator);

        // The parameters can only turn BLE restarting off: when the global configuration enables
        // it and the params disable it, a runtime override sets it to false; in every other case
        // the configuration is left as it is.
        if (this.configurationManager.getGlobalConfiguration().getPositionManagerConfiguration().getShouldRestartBleWhenCorrupted() &&
                !params.getShouldRestartBleWhenCorrupted()) {

            MutableConfiguration mutableConfiguration = new MutableConfiguration();
            mutableConfiguration.getPositionManagerConfiguration().setShouldRestartBleWhenCorrupted(false);

            this.configurationManager.updateRuntimeConfiguration(mutableConfiguration);
        }

        // The scanner picks its foreground or background periods once, from the app state at
        // construction time.
        this.cycledLeScanner = this.createCycledLeScanner();

        // One coordinator is shared by the location data supplier and the device scanner, so both
        // go through the same BLE scanner.
        final BleScanCoordinator bleScanCoordinator = new BleScanCoordinator(this.appContext, this.cycledLeScanner, this.appStateManager, this.featureAvailabilityCoordinator);

        this.locationDataSupplier = new LocationDataSupplierImpl(getCppLocationDataSupplier0(this.cppPointr), this.appContext, this.configurationManager, this.configurationManager, this.appStateManager, this.locationProvider, bleScanCoordinator);
        this.sensorDataSupplier = new SensorDataSupplierImpl(getCppSensorDataSupplier0(this.cppPointr), this.appContext);
        this.connectivityCoordinator = new PTRConnectivityCoordinator(getCppNetworkCoordinator0(this.cppPointr), new ConnectivityAdvertiser(this.appContext));

        // Built after the app state manager and the shared coordinator, with UUIDs and timing read
        // from the interaction configuration.
        this.bleDeviceScanner = new BleDeviceScanner(this.appContext, bleScanCoordinator, this.createBleScannerConfig());

        this.bleDeviceAdvertiser = new BleDeviceAdvertiser(this.appContext, this.createAdvertiserConfig());

        final BluetoothSanityCoordinator bluetoothSanityCoordinator = new BluetoothSanityCoordinator(this.configurationManager.getGlobalConfiguration().getInteractionManagerConfiguration());

        this.interactionManager = new InteractionManagerImpl(getCppInteractionManager0(this.cppPointr), this.appContext,  this.configurationManager, this.userManager, this.featureAvailabilityCoordinator, bluetoothSanityCoordinator, this.bleDeviceScanner, this.bleDeviceAdvertiser);

        this.cppAuxiliaryHandle = null;
        // The simulator needs the concrete position manager and location supplier types, so the
        // fields are cast to them here.
        this.positionSimulator = new PositionSimulator(this.configurationManager, (PositionManagerImpl) this.positionManager, (LocationDataSupplierImpl) this.locationDataSupplier, this.sensorDataSupplier);

        // Registered only after every component exists, because onConfigurationUpdate starts or
        // stops them.
        this.configurationManager.addListener(this);

        // The constructor starts no positioning component; it only stops them when core location
        // is disabled at startup, and later configuration updates decide again.
        if (!this.configurationManager.getGlobalConfiguration().getPositionManagerConfiguration().getIsCoreLocationEnabled()) {
            this.stopPositioningServices();
        }
    }

    public State getState() {
        return state;
    }

    /**
     * The advertiser uses the beacon UUID, the Android service-advertising UUID and the device-id
     * characteristic, plus its advertise, silence and sanity-cycle timings.
     */
    private BleDeviceAdvertiserConfiguration createAdvertiserConfig() {
        final InteractionManagerConfiguration interactionManagerConfiguration = this.configurationManager.getGlobalConfiguration().getInteractionManagerConfiguration();

        return new BleDeviceAdvertiserConfiguration(
                interactionManagerConfiguration.getBluetoothServiceUuidBeacon(),
                interactionManagerConfiguration.getBluetoothServiceUuidServiceAdvertisingAndroid(),
                interactionManagerConfiguration.getBluetoothServiceUuidCharDeviceId(),
                interactionManagerConfiguration.getDeviceAdvertiseDurationAndroid(),
                interactionManagerConfiguration.getDeviceAdvertiseSilenceDurationAndroid(),
                interactionManagerConfiguration.getDeviceAdvertiseSanityCycleThresholdAndroid()
        );
    }

    /**
     * Unlike the advertiser, the scanner is given the iOS service-advertising UUID and the
     * RSSI-at-one-meter characteristic, plus scan timings and the GATT read and discovery failure
     * limits.
     */
    private BleDeviceScannerConfiguration createBleScannerConfig() {
        final InteractionManagerConfiguration interactionManagerConfiguration = this.configurationManager.getGlobalConfiguration().getInteractionManagerConfiguration();

        return new BleDeviceScannerConfiguration(
                interactionManagerConfiguration.getBluetoothServiceUuidBeacon(),
                interactionManagerConfiguration.getBluetoothServiceUuidServiceAdvertisingIos(),
                interactionManagerConfiguration.getBluetoothServiceUuidCharDeviceId(),
                interactionManagerConfiguration.getBluetoothServiceUuidCharRssiAtOneMeter(),
                interactionManagerConfiguration.getDeviceScannerScanDurationAndroid(),
                interactionManagerConfiguration.getDeviceScannerSilenceDurationAndroid(),
                interactionManagerConfiguration.getDeviceScannerSanityCycleThresholdAndroid(),
                interactionManagerConfiguration.getGattConnectionReadFailureCount(),
                interactionManagerConfiguration.getGattDiscoveryFailureCount()
        );
    }

    private CycledLeScanner createCycledLeScanner() {
        final GeofenceManagerConfiguration geofenceManagerConfiguration = this.configurationManager.getGlobalConfiguration().getGeofenceManagerConfiguration();
        // app state 3 is the foreground state
        final boolean isAppInForeground = this.appStateManager.getAppState() == 3;

        final GeofenceEventHandler geofenceEventHandler = new GeofenceEventHandler(this.appContext);

        // The boolean passed to CycledLeScanner.create matches the chosen period pair: true with
        // the foreground periods, false with the background ones.
        if (isAppInForeground) {
            return CycledLeScanner.create(appContext,
                    geofenceManagerConfiguration.getScanPeriodForeground(),
                    geofenceManagerConfiguration.getBetweenScanPeriodForeground(),
                    true,
                    geofenceEventHandler,
                    this.configurationManager);
        } else {
            return CycledLeScanner.create(appContext,
                    geofenceManagerConfiguration.getScanPeriodBackground(),
                    geofenceManagerConfiguration.getBetweenScanPeriodBackground(),
                    false,
                    geofenceEventHandler,
                    this.configurationManager);
        }
    }

    /**
     * Returns null until Pointr.with has built the instance.
     */
    public static Pointr getPointr() {
        return instance;
    }

    /**
     * Uses the default that allows an invalid cache.
     */
    public static void with(Context context, LicenseKeyMap licenseKeyMap, PointrEnvironment pointrEnvironment, Plog.LogLevel logLevel) {
        with(context, licenseKeyMap, pointrEnvironment, logLevel, true);
    }

    public static void with(Context context, LicenseKeyMap licenseKeyMap, PointrEnvironment pointrEnvironment, Plog.LogLevel logLevel, boolean invalidCacheAllowed) {
        Plog.v("Updating log level to = [" + logLevel + "]");
        // The log level is applied even when an instance already exists, so a repeated call still
        // changes logging.
        Plog.setLogLevel(logLevel);

        // A second call never replaces the instance, and its license keys and environment are
        // ignored.
        if (Pointr.instance != null) {
            Plog.w("A pointr instance is already present. Invoking Pointr.with(...) won't have any effect");
            return;
        }

        final String pointrDirectory = context.getFilesDir().getAbsolutePath();

        // extract compressed content from apk file
        AssetExtractor.copyAssetFile(context, "PointrContent.zip");
        AssetExtractor.copyAssetFile(context, "PointrContent-dev.zip");
        AssetExtractor.copyAssetFile(context, "PointrContent-qa.zip");
        AssetExtractor.copyAssetFile(context, "PointrContent-int.zip");
        AssetExtractor.copyAssetFile(context, "PointrContent-pre.zip");
        AssetExtractor.copyAssetFile(context, "cacert.pem");

        final String version = getSdkVersion();
        // The certificate path is built from the app files directory, the same directory passed as
        // the working directory below.
        final String caCertDir = pointrDirectory + "/cacert.pem";
        final String apiLevel = String.valueOf(android.os.Build.VERSION.SDK_INT);
        final String brand = android.os.Build.MANUFACTURER;
        final String model = android.os.Build.MODEL;
        // The license keys for every environment are passed on, together with the selected
        // environment.
        final Map<PointrEnvironment, String> licenseKeyMapClone = licenseKeyMap.getLicenseKeyMap();
        final String appIdentifier = ApiLevelChecker.getPlatformIdentifier(context);

        final PointrParams pointrParams = new PointrParams(caCertDir,
                pointrEnvironment,
                pointrDirectory,
                version,
                model,
                "Android",
                apiLevel,
                brand,
                appIdentifier,
                licenseKeyMapClone,
                invalidCacheAllowed);

        // The constructor runs on the calling thread and does all native setup before the instance
        // becomes visible through getPointr.
        Pointr.instance = new Pointr(context, pointrParams);
    }

    private static String getSdkVersion() {
        // Returns the fixed SDK version string, or "(Unknown)" if that string were empty.
        return TextUtils.isEmpty("6.3.15") ? "(Unknown)" : "6.3.15";
    }

    public void startRecorder() {
        Plog.v("Will not start recorder. It is not enabled with this SDK");
    }

    public void stopRecorder() {
        Plog.v("Will not stop recorder. It is not enabled with this SDK");
    }

    /**
     * Does not change the state itself; the native core is started after the crash handler is
     * installed, and connectivity and the proxy follow it.
     */
    public synchronized void start() {
        Plog.v("Starting Pointr");

        if (crashReportingEnabled) {
            if (this.crashHandler != null) this.crashHandler.install();
            else Plog.w("CrashHandler is null. Crashes are not going to be reported.");
        }

        startCppPointr0(this.cppPointr);
        this.connectivityCoordinator.start();

        // The proxy is passed to the native core only after it has started.
        applyNetworkProxy();
    }

    /**
     * The service is both started and bound. Starting it (as a foreground service, which the app
     * may also do from the background) lets it outlive the binding; binding delivers
     * onServiceConnected, where it is promoted to the foreground. The binding counts from the bind
     * call, so a stop before it connects still unbinds. The started-as-service and keep-CPU flags
     * are saved before the wake lock is taken.
     */
    public synchronized void startAsForegroundService(final PointrServiceParams pointrServiceParams, boolean keepCpuOn) {
        // start is synchronized too; the monitor is re-entrant, so calling it while this lock is
        // held does not block.
        start();

        final Intent startServiceIntent = PointrService.createStartIntent(this.appContext, pointrServiceParams, false);
        ContextCompat.startForegroundService(this.appContext, startServiceIntent);
        if (this.appContext.bindService(startServiceIntent, this.serviceConnection, Context.BIND_IMPORTANT)) {
            this.serviceBound = true;
        }

        this.keyValueStore.put("POINTR_STARTED_AS_SERVICE", true);
        this.keyValueStore.put("POINTR_KEEP_CPU_ON", keepCpuOn);

        // With keepCpuOn the partial wake lock is held without a timeout until
        // stopForegroundService releases it.
        if (keepCpuOn) {
            // A held lock is not acquired again; the early return skips nothing, since the service
            // and flags are already handled above.
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                Plog.v("Wakelock is previously acquired and not released. Won't acquire again");
                return;
            }
            Plog.v("Acquiring CPU wakelock to keep CPU on");
            PowerManager powerManager = (PowerManager) this.appContext.getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Pointr::PointrServiceWakelock");
            this.wakeLock.acquire();
        } else {
            Plog.v("Not acquiring a CPU wakelock for Pointr services");
        }
    }

    /**
     * Called from onServiceConnected on Android O and later; it sends a second start intent,
     * marked for the foreground, and then promotes the service, unless the service is already in
     * the foreground.
     */
    private void startForegroundServiceIfNeeded(final PointrService pointrService, final PointrServiceParams pointrServiceParams) {
        if (!pointrService.isForegroundService()) {
            final Intent startForegroundIntent = PointrService.createStartIntent(this.appContext, pointrServiceParams, true);
            ContextCompat.startForegroundService(this.appContext, startForegroundIntent);

            pointrService.startAsForeground();
        }
    }

    /**
     * The stop intent is always sent; from the background it is refused when no service of the
     * app runs in the foreground, and then there is none to stop. Unbinding happens only while the
     * service is bound, because unbinding an unbound connection throws IllegalArgumentException.
     */
    public synchronized void stopForegroundService() {
        try {
            this.appContext.startService(PointrService.createStopIntent(this.appContext));
        } catch (IllegalStateException e) {
            Plog.v("The app is in the background and its service is not in the foreground. Nothing to stop");
        }

        if (this.serviceBound) {
            this.appContext.unbindService(this.serviceConnection);
            this.serviceBound = false;
        }

        // Cleared even when the stop intent was refused, so the stored flag matches this stop
        // request.
        this.keyValueStore.put("POINTR_STARTED_AS_SERVICE", false);

        // Only a lock that is still held is released; the return skips the log that reports there
        // was none.
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
            return;
        }

        Plog.v("Wakelock is not previously acquired. Won't release wakelock");
    }

    /**
     * Ends the session before any teardown, then stops the service and wake lock, the native core
     * and connectivity, roughly the reverse order of start.
     */
    public synchronized void stop() {
        Plog.v("Stopping Pointr");

        this.sessionTracker.endSession();

        this.stopForegroundService();
        stopCppPointr0(this.cppPointr);

        this.connectivityCoordinator.stop();
    }

    /**
     * This and the getters below return null only while the state is OFF; every other state,
     * including the failed ones, returns the manager, so callers must check for null.
     */
    public MapManager getMapManager() {
        if (this.state == OFF ) {
            Plog.w( "Cannot access Map Manager - Pointr is not started." );
            return null;
        }

        return this.mapManager;
    }

    public LocationSharingManager getLocationSharingManager() {
        if (this.state == OFF ) {
            Plog.w( "Cannot access Location Sharing Manager - Pointr is not started." );
            return null;
        }

        return this.locationSharingManager;
    }

    public PoiManager getPoiManager() {
        if (this.state == OFF ) {
            Plog.w( "Cannot access Poi Manager - Pointr is not started." );
            return null;
        }

        return this.poiManager;
    }

    public GeofenceManager getGeofenceManager() {
        if (this.state == OFF ) {
            Plog.w( "Cannot access Geofence Manager - Pointr is not started." );
            return null;
        }

        return this.geofenceManager;
    }

    public UserManager getUserManager() {
        if (this.state == OFF ) {
            Plog.w( "Cannot access User Manager - Pointr is not started." );
            return null;
        }

        return this.userManager;
    }

    public DataManager getDataManager() {
        if (this.state == OFF ) {
            Plog.w( "Cannot access Data Manager - Pointr is not started." );
            return null;
        }

        return this.dataManager;
    }

    public PathManager getPathManager() {
        if (this.state == OFF ) {
            Plog.w( "Cannot access Path Manager - Pointr is not started." );
            return null;
        }

        return this.pathManager;
    }

    /**
     * Unlike most getters, this one and the two below are synchronized and wait for any running
     * start or stop to finish.
     */
    public synchronized PositionManager getPositionManager() {
        if (this.state == OFF ) {
            Plog.w( "Cannot access Position Manager - Pointr is not started." );
            return null;
        }

        return this.positionManager;
    }

    public synchronized VenueFacilityManager getVenueFacilityManager() {
        if (this.state == OFF ) {
            Plog.w( "Cannot access Venue Facility Manager - Pointr is not started." );
            return null;
        }

        return this.venueFacilityManager;
    }

    public ConfigurationManager getConfigurationManager() {
        if (this.state == OFF) {
            Plog.w("Cannot access ConfigurationManager - Pointr is not started.");
            return null;
        }

        return this.configurationManager;
    }

    public FeatureAvailabilityCoordinator getFeatureAvailabilityCoordinator() {
        if (this.state == OFF) {
            Plog.w("Cannot access FeatureAvailabilityCoordinator - Pointr is not started.");
            return null;
        }

        return this.featureAvailabilityCoordinator;
    }

    public WallAccessor getWallManager() {
        if (this.state == OFF) {
            Plog.w("Cannot access WallManager - Pointr is not started.");
            return null;
        }

        return this.wallManager;
    }

    public GraphManager getGraphManager() {
        if (this.state == OFF) {
            Plog.w("Cannot access GraphManager - Pointr is not started.");
            return null;
        }

        return this.graphManager;
    }

    public InteractionManager getInteractionManager() {
        if (this.state == OFF) {
            Plog.w("Cannot access InteractionManager - Pointr is not started.");
            return null;
        }

        return this.interactionManager;
    }

    public synchronized ARController getArController() {
        if (this.state == OFF) {
            Plog.w("Cannot access ARController - Pointr is not started.");
            return null;
        }

        return this.arController;
    }

    /**
     * Not guarded by the state, so the store can be read and written even while OFF.
     */
    public KeyValueStore getKeyValueStore() {
        return this.keyValueStore;
    }

    /**
     * Copies both sets into int arrays in set iteration order; data types are sent as their
     * ordinals, so the native side depends on the DataType declaration order, while display types
     * are sent as they are. Empty sets give zero-length arrays, and a null display type throws
     * NullPointerException when unboxed.
     */
    public boolean waitUntil(Set<Integer> forDisplayTypes, Set<DataType> forDataTypes, double seconds) {
        final int[] displayTypeArr = new int[forDisplayTypes.size()];
        final int[] dataTypeArr = new int[forDataTypes.size()];

        int i = 0;
        for (DataType keyType : forDataTypes) {
            dataTypeArr[i] = keyType.ordinal();
            i++;
        }

        i = 0;
        for (Integer keyType : forDisplayTypes) {
            displayTypeArr[i] = keyType;
            i++;
        }

        return waitUntil0(this.cppPointr, displayTypeArr, dataTypeArr, seconds);
    }

    private void advertiseState() {
        // The inherited advertise calls notifyListener once for each registered listener.
        this.advertise(this::notifyListener);
    }

    private void notifyListener(final PointrListener listener) {
        Plog.v("Notifying " + listener.getClass().getSimpleName());
        // Delivery is queued on the thread pool, so listeners run off the calling thread and in no
        // guaranteed order.
        this.executor.execute(() -> deliverState(listener));
    }

    private void deliverState(final PointrListener listener) {
        listener.onStateUpdated(this.state);
        Plog.v("Done notifying" + listener.getClass().getSimpleName());
    }

    private void enableFeatures() {
        this.featureAvailabilityCoordinator.enable();
    }

    private void disableFeatures() {
        this.featureAvailabilityCoordinator.disable();
    }

    private void applyNetworkProxy() {
        final String proxyUrl = ProxySettingsReader.readProxyUrl(this.appContext);
        if (proxyUrl != null) setNetworkProxy0(this.cppPointr, proxyUrl);
        else Plog.v("Proxy url is not available. Can't set the proxy");
    }

    /**
     * Stops every positioning component, the interaction manager included, whatever the
     * interaction configuration says.
     */
    private void stopPositioningServices() {
        this.bleDeviceScanner.stop();
        this.bleDeviceAdvertiser.stop();
        this.cycledLeScanner.stop();
        this.interactionManager.stop();
        this.maintenanceManager.stop();
        this.positionManager.stop();
    }

    private void startPositioningServices() {
        this.bleDeviceScanner.start();
        this.bleDeviceAdvertiser.start();
        this.cycledLeScanner.start();
        this.positionManager.start();
        this.maintenanceManager.start();

        // Interaction starts only when the interaction configuration enables it, while the stop
        // path always stops it.
        if (this.configurationManager.getGlobalConfiguration().getInteractionManagerConfiguration().getIsEnabled()) {
            this.interactionManager.start();
        }
    }

    @Override
    public void onConfigurationUpdate() {
        if (this.configurationManager.getGlobalConfiguration().getPositionManagerConfiguration().getIsCoreLocationEnabled()) {
            this.startPositioningServices();
            return;
        }

        this.stopPositioningServices();
    }

    /**
     * Each native method takes the core handle; the manager getters below return handles into that
     * same native object.
     */
    private native CppSharedPtr createCppPointrObject0(PointrParams pointrParams);

    private native void startCppPointr0(CppSharedPtr sharedPtr);

    private native void stopCppPointr0(CppSharedPtr sharedPtr);

    private native boolean waitUntil0(CppSharedPtr sharedPtr, int[] forDisplayTypes, int[] forDataTypes, double d);

    private native void setNetworkProxy0(CppSharedPtr cppSharedPtr, String proxyUrl);

    private native CppSharedPtr getCppConfigurationManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppMapManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppLocationSharingManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppPoiManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppGeofenceManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppUserManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppDataManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppPathManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppPositionManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppVenueFacilityManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppLocationDataSupplier0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppSensorDataSupplier0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppMaintenanceManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppInternalDataStorage0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getFeatureAvailabilityCoordinator0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getAppStateCppManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppNetworkCoordinator0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppWallManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppGraphManager0(CppSharedPtr sharedPtr);

    private native CppSharedPtr getCppInteractionManager0(CppSharedPtr sharedPtr);
    private native CppSharedPtr getCppARController0(CppSharedPtr sharedPtr);
}
