/*
 * Connects Android Bluetooth LE scanning and advertising to a native interaction engine, which is
 * reached through JNI functions that take the shared native pointer. start() registers this object
 * with the configuration manager, the Bluetooth state receiver, the scanner, the advertiser and
 * the sanity coordinator, then starts BLE; stop() undoes each registration, stops BLE and shuts
 * the executor down. The scanner's detections are fed into native code, and scanner and advertiser
 * lifecycle events are relayed to the sanity coordinator. When the coordinator reports a bad
 * state, recovery runs: BLE stops, Bluetooth may be power-cycled, the user is notified, and BLE
 * restarts 30 seconds later. Advertising is held back until a user session with a non-empty short
 * device identifier exists.
 */
package com.brabevel.core.interaction.impl

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.ArrayMap
import androidx.core.app.ActivityCompat
import com.brabevel.BleDeviceAdvertiserConfiguration
import com.brabevel.BleDeviceDetection
import com.brabevel.BleDeviceScannerConfiguration
import com.brabevel.BluetoothRecycler
import com.brabevel.BackgroundExecutor
import com.brabevel.NativeAdvertiser
import com.brabevel.NotificationChannelHelper
import com.brabevel.core.R
import com.brabevel.core.feature.FeatureAvailabilityCoordinator
import com.brabevel.core.interaction.InteractionManager
import com.brabevel.core.interaction.InteractionManagerDebugListener
import com.brabevel.core.interaction.ble.BluetoothSanityCoordinator
import com.brabevel.core.interaction.ble.advertiser.BleDeviceAdvertiser
import com.brabevel.core.interaction.ble.scanner.BleDeviceScanner
import com.brabevel.core.interaction.model.Interaction
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.UserManager
import com.brabevel.core.management.UserSession
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.receiver.BluetoothStateChangeReceiver
import com.brabevel.core.util.CppSharedPtr
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * nativeRef goes to the NativeAdvertiser base, and every native call below reads it back as
 * nativeRef; listener wrappers for InteractionManager.Listener are created and released through
 * the JNI pair addListener0/removeListener0.
 */
internal class InteractionManagerImpl(
    nativeRef: CppSharedPtr,
    private val context: Context,
    private val configurationManager: ConfigurationManager,
    private val userManager: UserManager,
    private val featureAvailabilityCoordinator: FeatureAvailabilityCoordinator,
    private val bluetoothSanityCoordinator: BluetoothSanityCoordinator,
    private val bleDeviceScanner: BleDeviceScanner,
    private val bleDeviceAdvertiser: BleDeviceAdvertiser
) : NativeAdvertiser<InteractionManager.Listener>(nativeRef), InteractionManager, BluetoothSanityCoordinator.Listener, BleDeviceAdvertiser.Listener,
    BleDeviceScanner.Listener, ConfigurationManager.Listener, UserManager.Listener,
    BluetoothStateChangeReceiver.Listener {

    /**
     * Guards start() and stop() so that repeated calls do nothing; compareAndSet makes the check
     * and the flip one atomic step across threads.
     */
    private val running: AtomicBoolean = AtomicBoolean(false)
    private val debugListeners: MutableMap<InteractionManagerDebugListener, CppSharedPtr> = ArrayMap()
    /**
     * Background executor named with the class's toString; here it only schedules the delayed BLE
     * restart after a bad state, and stop() shuts it down.
     */
    private val handler = BackgroundExecutor(InteractionManagerImpl::class.java.toString())

    /**
     * Hands this instance to native code together with nativeRef. Property initializers run in
     * declaration order, so running, debugListeners and handler already exist when native code
     * receives the object.
     */
    private val nativeInteractionManager: CppSharedPtr = setNativeInteractionManager0(nativeRef, this)

    /**
     * Language changes don't affect BLE, so only session updates from UserManager are acted on.
     */
    override fun onUserManagerPreferredLanguageUpdated(newLangCode: String?) {
        // do nothing
    }

    /**
     * Base-class hook that wraps a Kotlin listener on the native side; the returned pointer is
     * what removeListener0 later takes to release it.
     */
    override fun createListenerWrapper(ptr: CppSharedPtr, listener: InteractionManager.Listener): CppSharedPtr {
        return addListener0(ptr, listener)
    }

    /**
     * The mode, online-state and interaction queries below pass their arguments unchanged to
     * native code and return its result as is.
     */
    override fun setMode(mode: Int) {
        setMode0(nativeRef, mode)
    }

    override fun getMode(): Int {
        return getMode0(nativeRef)
    }

    override fun isOnline(): Boolean {
        return isOnline0(nativeRef)
    }

    override fun getInteractions(timestampStart: Long, timestampEnd: Long): List<Interaction> {
        return getInteractions0(nativeRef, timestampStart, timestampEnd)
    }

    override fun getInteractionsNthDayBefore(daysBefore: Int): List<Interaction> {
        return getInteractionsNthDayBefore0(nativeRef, daysBefore)
    }

    override fun getInteractionsGroupedByDay(timestampStart: Long, timestampEnd: Long): Map<Int, List<Interaction>> {
        return getInteractionsGroupedByDay0(nativeRef, timestampStart, timestampEnd)
    }

    /**
     * The native call can return null, which is turned into an empty list so callers never get
     * null.
     */
    override fun getInteractingDevices(): List<String> {
        return getInteractingDevices0(nativeRef) ?: emptyList()
    }

    /**
     * Rebuilds the scanner and advertiser configurations from the current global configuration on
     * every update. Both get the beacon UUID and the device-id characteristic UUID, but the
     * scanner gets the iOS service-advertising UUID and the advertiser the Android one. Arguments
     * are positional, so their order must match the configuration constructors.
     */
    override fun onConfigurationUpdate() {
        val globalConfiguration = configurationManager.globalConfiguration
        val interactionManagerConfiguration = globalConfiguration.interactionManagerConfiguration
        bleDeviceScanner.onConfigurationUpdate(
            BleDeviceScannerConfiguration(
                interactionManagerConfiguration.bluetoothServiceUuidBeacon,
                interactionManagerConfiguration.bluetoothServiceUuidServiceAdvertisingIos,
                interactionManagerConfiguration.bluetoothServiceUuidCharDeviceId,
                interactionManagerConfiguration.bluetoothServiceUuidCharRssiAtOneMeter,
                interactionManagerConfiguration.deviceScannerScanDurationAndroid,
                interactionManagerConfiguration.deviceScannerSilenceDurationAndroid,
                interactionManagerConfiguration.deviceScannerSanityCycleThresholdAndroid,
                interactionManagerConfiguration.gattConnectionReadFailureCount,
                interactionManagerConfiguration.gattDiscoveryFailureCount
            )
        )

        bleDeviceAdvertiser.onConfigurationUpdate(
            BleDeviceAdvertiserConfiguration(
                interactionManagerConfiguration.bluetoothServiceUuidBeacon,
                interactionManagerConfiguration.bluetoothServiceUuidServiceAdvertisingAndroid,
                interactionManagerConfiguration.bluetoothServiceUuidCharDeviceId,
                interactionManagerConfiguration.deviceAdvertiseDurationAndroid,
                interactionManagerConfiguration.deviceAdvertiseSilenceDurationAndroid,
                interactionManagerConfiguration.deviceAdvertiseSanityCycleThresholdAndroid)
        )

        bluetoothSanityCoordinator.onConfigurationUpdate(interactionManagerConfiguration)
    }

    /**
     * Two native feeding paths: devices flagged for major/minor are identified by uuid plus major
     * and minor; the rest by uuid and deviceId along with their RSSI at one meter. Both paths pass
     * the measured RSSI and the detection timestamp.
     */
    override fun onBleDeviceDetection(detection: BleDeviceDetection) {
        if (detection.device.shouldUseMajorMinor()) {
            feedInteractionDataWithMajorMinor0(nativeRef, detection.device.uuid, detection.device.major, detection.device.minor, detection.rssiAtInteraction, detection.timestamp)
        } else {
            feedInteractionDataWithRssiAtOneMeterValue0(nativeRef, detection.device.uuid, detection.device.deviceId, detection.device.getRssiAtOneMeter(), detection.rssiAtInteraction, detection.timestamp)
        }
    }

    /**
     * Scanner and advertiser lifecycle events are only relayed, so the sanity coordinator sees the
     * full event stream it uses to judge Bluetooth health.
     */
    override fun onScanStart() {
        bluetoothSanityCoordinator.onScanStart()
    }

    override fun onScanStop() {
        bluetoothSanityCoordinator.onScanStop()
    }

    override fun onConnectionQueued() {
        bluetoothSanityCoordinator.onConnectionQueued()
    }

    override fun onConnectionSuccess() {
        bluetoothSanityCoordinator.onConnectionSuccess()
    }

    override fun onConnectionError() {
        bluetoothSanityCoordinator.onConnectionError()
    }

    override fun onScan() {
        bluetoothSanityCoordinator.onScan()
    }

    override fun onAdvertiserStart() {
        bluetoothSanityCoordinator.onAdvertiserStart()
    }

    override fun onAdvertiserStop() {
        bluetoothSanityCoordinator.onAdvertiserStop()
    }

    override fun onAdvertiseSuccess() {
        bluetoothSanityCoordinator.onAdvertiseSuccess()
    }

    override fun onAdvertiseError() {
        bluetoothSanityCoordinator.onAdvertiseError()
    }

    /**
     * The coordinator's verdicts drive recovery: entering a bad state triggers
     * handleBadBluetoothState, and leaving it restarts BLE and clears the notification.
     */
    override fun onBluetoothEnteredBadState() {
        handleBadBluetoothState()
    }

    override fun onBluetoothBadStateRestored() {
        onBluetoothRecovered()
    }

    /**
     * Reached while advertising waits for a session. An invalid session leaves this listener
     * registered, so a later update can still start advertising. A valid one starts advertising
     * and unregisters, so later session changes don't restart the advertiser.
     */
    override fun onUserManagerUserSessionUpdated(newSession: UserSession?) {
        if (newSession == null || TextUtils.isEmpty(newSession.getUserDeviceShortIdentifier())) {
            Plog.w("UserSession or userDeviceShortIdentifier is not valid. Won't start BLE Advertisement. UserSession = $newSession")
            return
        }

        startAdvertising(newSession)
        userManager.removeListener(this)
    }

    /**
     * Only STATE_ON and STATE_OFF act; transitional states such as STATE_TURNING_ON fall through
     * the when without effect.
     */
    override fun onBluetoothStateChanged(newState: Int) {
        when (newState) {
            BluetoothAdapter.STATE_ON -> startBle()

            BluetoothAdapter.STATE_OFF -> stopBle()
        }
    }

    override fun onBluetoothDisabled() {
        stopBle()
    }

    override fun onBluetoothEnabled() {
        startBle()
    }

    /**
     * Listeners are registered before startBle, so events from the scanner and advertiser it
     * starts already reach this object and the coordinator. A second call only logs.
     */
    override fun start() {
        if (!running.compareAndSet(false, true)) {
            Plog.i("${InteractionManager::class.java} is already running.")
            return
        }

        configurationManager.addListener(this)
        BluetoothStateChangeReceiver.getInstance().registerListener(context, this)
        bleDeviceScanner.addListener(this)
        bleDeviceAdvertiser.addListener(this)
        bluetoothSanityCoordinator.addListener(this)

        startBle()
    }

    /**
     * Also removes the UserManager listener, which startAdvertisingIfSessionReady may have left
     * registered while waiting for a session.
     */
    override fun stop() {
        if (!running.compareAndSet(true, false)) {
            Plog.i("${InteractionManager::class.java} is not already running")
            return
        }

        userManager.removeListener(this)
        configurationManager.removeListener(this)
        BluetoothStateChangeReceiver.getInstance().unregisterListener(context, this)
        bleDeviceScanner.removeListener(this)
        bleDeviceAdvertiser.removeListener(this)
        bluetoothSanityCoordinator.removeListener(this)

        stopBle()
        handler.shutdown()
    }

    /**
     * The scanner always starts; the advertiser starts only once a valid session is available.
     */
    private fun startBle() {
        bleDeviceScanner.start()
        startAdvertisingIfSessionReady()
    }

    private fun stopBle() {
        bleDeviceScanner.stop()
        bleDeviceAdvertiser.stop()
    }

    /**
     * Registers with UserManager before reading the session, so an update arriving after the read
     * is still delivered. The listener is removed again if the session is already valid. Example:
     * with a null session this returns and stays registered, and onUserManagerUserSessionUpdated
     * later starts advertising.
     */
    private fun startAdvertisingIfSessionReady() {
        userManager.addListener(this)
        val curSession = userManager.currentUserSession
        if (curSession == null || TextUtils.isEmpty(curSession.getUserDeviceShortIdentifier())) {
            Plog.w("UserSession or userDeviceShortIdentifier is not valid. Won't start BLE Advertisement. UserSession = $curSession")
            return
        }

        userManager.removeListener(this)
        startAdvertising(curSession)
    }

    /**
     * The device id is set before start() so the advertiser broadcasts the current session's
     * identifier.
     */
    private fun startAdvertising(curSession: UserSession) {
        bleDeviceAdvertiser.userDeviceId = curSession.getUserDeviceShortIdentifier()
        bleDeviceAdvertiser.start()
    }

    /**
     * BLE is stopped before the power-cycle attempt. Notification id 2001 is the same one
     * onBluetoothRecovered removes. The restart is scheduled unconditionally, 30 seconds
     * (RECOVERY_DELAY_MILLIS) after this call.
     */
    private fun handleBadBluetoothState() {
        stopBle()

        Plog.w("Bluetooth scanning sanity check failed. Power cycle bluetooth and notify user")

        powerCycleBluetooth()
        NotificationChannelHelper.sendNotification(context, 2001,
            "SiteCare needs your attention",
            "Please open SiteCare app to ensure there are no warnings. If this warning persists, please restart your phone.",
            R.drawable.ic_worksafe, createLaunchPendingIntent())

        featureAvailabilityCoordinator.onFeatureUnavailable()

        handler.postDelayed(RECOVERY_DELAY_MILLIS, Runnable { startBle() })
    }

    /**
     * Targets this package's own launch intent. FLAG_IMMUTABLE is added only from API 23, where it
     * exists. Request code 0 with FLAG_UPDATE_CURRENT means each call updates the same
     * PendingIntent.
     */
    private fun createLaunchPendingIntent(): PendingIntent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.getActivity(context, 0, intent, (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    /**
     * Returns silently when there is no BluetoothManager or adapter. Otherwise five profiles are
     * checked, and any profile connecting or connected skips the recycle.
     */
    private fun powerCycleBluetooth() {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager? ?: return
        val bluetoothAdapter = bluetoothManager.adapter?: return

        val profiles = arrayOf(
            BluetoothProfile.A2DP,
            BluetoothProfile.GATT,
            BluetoothProfile.HEADSET,
            BluetoothProfile.HEALTH,
            BluetoothProfile.GATT_SERVER
        )

        // any() stops at the first active profile. On API 31+ without BLUETOOTH_CONNECT, each
        // profile checked is treated as disconnected and an error is logged for it, so the check
        // reports inactive and the recycle goes ahead.
        val isACLActive = profiles.any {
            val connectionState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Plog.e("Cannot recycle bluetooth. android.permission.BLUETOOTH_CONNECT permission is not granted")
                BluetoothProfile.STATE_DISCONNECTED
            } else
            bluetoothAdapter.getProfileConnectionState(it)
            connectionState == BluetoothProfile.STATE_CONNECTING ||
                    connectionState == BluetoothProfile.STATE_CONNECTED
        }

        if (isACLActive) {
            Plog.w("There is an active gatt connection. Don't power cycle bluetooth!")
        } else {
            Plog.v("Power cycling bluetooth")
            // The recycler is obtained with the configuration manager; when getInstance returns
            // null, nothing is recycled.
            val bluetoothRecycler = BluetoothRecycler.getInstance(configurationManager)
            bluetoothRecycler?.recycle(context)
        }
    }

    /**
     * Reverses the bad-state steps: BLE restarts, the 2001 notification is removed, and the
     * feature is reported available again.
     */
    private fun onBluetoothRecovered() {
        startBle()
        NotificationChannelHelper.removeNotification(context, 2001)
        featureAvailabilityCoordinator.onFeatureAvailable()
    }

    /**
     * JNI bindings: each takes the native shared pointer as its first argument, and the
     * interaction queries return Kotlin collections built by native code.
     */
    protected external fun addListener0(nativeRef: CppSharedPtr, listener: InteractionManager.Listener): CppSharedPtr

    override external fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)

    private external fun setMode0(nativeRef: CppSharedPtr, mode: Int)

    private external fun getMode0(nativeRef: CppSharedPtr): Int

    private external fun isOnline0(nativeRef: CppSharedPtr): Boolean

    private external fun getInteractions0(nativeRef: CppSharedPtr, timestampStart: Long, timestampEnd: Long): List<Interaction>

    private external fun getInteractionsNthDayBefore0(nativeRef: CppSharedPtr, daysBefore: Int): List<Interaction>

    private external fun getInteractionsGroupedByDay0(nativeRef: CppSharedPtr, timestampStart: Long, timestampEnd: Long): Map<Int, List<Interaction>>

    /**
     * rssiAtOneMeter is the device's one-meter RSSI; rssi is the strength measured at this
     * detection.
     */
    external fun feedInteractionDataWithRssiAtOneMeterValue0(nativeRef: CppSharedPtr, uuid: String, deviceId: String, rssiAtOneMeter: Int, rssi: Int, timestamp: Long)

    external fun feedInteractionDataWithMajorMinor0(nativeRef: CppSharedPtr, uuid: String, major: Short, minor: Short, rssi: Int, timestamp: Long)

    private external fun getInteractingDevices0(nativeRef: CppSharedPtr): List<String>?

    private external fun setNativeInteractionManager0(cppSharedPtr: CppSharedPtr, instance: InteractionManagerImpl): CppSharedPtr

    /**
     * 30 seconds, which is 30000 ms, between a bad-state report and the scheduled BLE restart.
     */
    companion object {
        private val RECOVERY_DELAY_MILLIS: Long = TimeUnit.SECONDS.toMillis(30)
    }
}
