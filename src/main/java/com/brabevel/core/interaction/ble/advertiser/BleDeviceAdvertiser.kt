package com.brabevel.core.interaction.ble.advertiser

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import com.brabevel.BleDeviceAdvertiserConfiguration
import com.brabevel.CycleScheduler
import com.brabevel.core.nativecore.wrappers.Plog
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Advertises the user's device id as an iBeacon with the configured beacon UUID: the id is read as
 * a hexadecimal number whose high 16 bits are the major and low 16 bits the minor. Advertising runs
 * in cycles of advertiseDuration seconds followed by silenceDuration seconds.
 */
class BleDeviceAdvertiser(private val context: Context, private var configuration: BleDeviceAdvertiserConfiguration) {

    interface Listener {
        fun onAdvertiserStart()
        fun onAdvertiserStop()
        fun onAdvertiseSuccess()
        fun onAdvertiseError()
    }

    var userDeviceId: String? = null

    private val listeners = CopyOnWriteArraySet<Listener>()
    private var scheduler: CycleScheduler? = null
    private val advertising = AtomicBoolean(false)

    private val callback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            listeners.forEach { it.onAdvertiseSuccess() }
        }

        override fun onStartFailure(errorCode: Int) {
            Plog.w("BLE advertisement failed to start. Error code = $errorCode")
            listeners.forEach { it.onAdvertiseError() }
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun start() {
        // A second start while running is ignored; only stop clears the scheduler.
        if (scheduler != null) return
        // With no id the advertiser stays stopped. Setting the id later needs another start call.
        if (userDeviceId == null) {
            Plog.w("No user device id. Won't start BLE advertisement")
            return
        }
        // Durations are seconds turned into milliseconds, so 1.5 becomes 1500. Silence is passed
        // before the advertise duration.
        scheduler = CycleScheduler(BleDeviceAdvertiser::class.java.toString(), (configuration.silenceDuration * 1000).toLong(),
            (configuration.advertiseDuration * 1000).toLong(), ::startAdvertising, ::stopAdvertising).apply {
            start()
            restartCycle()
        }
    }

    @Synchronized
    fun stop() {
        val running = scheduler ?: return
        scheduler = null
        running.stop()
        stopAdvertising()
    }

    @Synchronized
    fun onConfigurationUpdate(configuration: BleDeviceAdvertiserConfiguration) {
        if (configuration == this.configuration) return
        this.configuration = configuration
        // A running advertiser restarts its cycles with the new durations and UUID.
        if (scheduler != null) {
            stop()
            start()
        }
    }

    private fun startAdvertising() {
        // Set before the checks below, so a cycle whose start fails still reports a stop. The
        // sanity coordinator then counts it as a failed cycle.
        advertising.set(true)
        listeners.forEach { it.onAdvertiserStart() }
        val advertiser = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.bluetoothLeAdvertiser
        // The id is parsed as hexadecimal: "1A2B3C4D" gives major 0x1A2B and minor 0x3C4D. Any
        // non-hexadecimal id gives null and an advertise error.
        val id = userDeviceId?.toLongOrNull(16)
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
        if (advertiser == null || id == null || !permitted) {
            Plog.w("BLE advertiser is not available, BLUETOOTH_ADVERTISE is not granted or user device id |$userDeviceId| is not hexadecimal")
            listeners.forEach { it.onAdvertiseError() }
            return
        }
        // UUID.fromString throws IllegalArgumentException on a malformed uuidBeacon.
        val uuid = UUID.fromString(configuration.uuidBeacon)
        // 23 bytes: 2 prefix bytes, 16 UUID bytes, 2 major bytes, 2 minor bytes and 1 final byte.
        // toShort keeps the low 16 bits, so id bits above 32 are dropped.
        val beacon = ByteBuffer.allocate(23).put(0x02).put(0x15).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits)
            .putShort((id shr 16).toShort()).putShort(id.toShort()).put(-59)
        advertiser.startAdvertising(
            AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setConnectable(false).build(),
            AdvertiseData.Builder().addManufacturerData(0x004C, beacon.array()).build(), callback)
    }

    private fun stopAdvertising() {
        // A stop during the silence phase has nothing left to stop.
        if (!advertising.getAndSet(false)) return
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(callback)
        listeners.forEach { it.onAdvertiserStop() }
    }
}
