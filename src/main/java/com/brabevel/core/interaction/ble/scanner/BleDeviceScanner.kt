package com.brabevel.core.interaction.ble.scanner

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.app.ActivityCompat
import com.brabevel.BleDevice
import com.brabevel.BleDeviceDetection
import com.brabevel.BleDeviceScannerConfiguration
import com.brabevel.BleScanCoordinator
import com.brabevel.BleScanConfig
import com.brabevel.CycleScheduler
import com.brabevel.core.nativecore.wrappers.Plog
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Scans in cycles of scanDuration seconds followed by silenceDuration seconds, through the shared
 * BleScanCoordinator. An iBeacon with the beacon UUID is detected by its major and minor. A device
 * advertising the service UUID is connected once over GATT to read its device id and its RSSI at one
 * meter; later sightings reuse them. A device is given up after gattConnectionReadFailureCount failed
 * connections or reads, or gattServiceDiscoveryFailureCount failed service discoveries.
 */
internal class BleDeviceScanner(
    private val context: Context,
    private val bleScanCoordinator: BleScanCoordinator,
    private var configuration: BleDeviceScannerConfiguration
) : BleScanCoordinator.ScanResultListener {

    interface Listener {
        fun onBleDeviceDetection(detection: BleDeviceDetection)
        fun onScanStart()
        fun onScanStop()
        fun onConnectionQueued()
        fun onConnectionSuccess()
        fun onConnectionError()
        fun onScan()
    }

    private val listeners = CopyOnWriteArraySet<Listener>()
    private var scheduler: CycleScheduler? = null
    private val scanning = AtomicBoolean(false)
    /**
     * Maps an address to the device read over GATT. It is cleared when the configuration changes.
     */
    private val devices = ConcurrentHashMap<String, BleDevice>()
    /**
     * Addresses with a connection in progress, so a device seen again mid-connection is not
     * connected twice.
     */
    private val connecting = ConcurrentHashMap.newKeySet<String>()
    /**
     * Failure counts last as long as the scanner; a configuration update does not clear them.
     */
    private val readFailures = ConcurrentHashMap<String, Int>()
    private val discoveryFailures = ConcurrentHashMap<String, Int>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun start() {
        if (scheduler != null) return
        scheduler = CycleScheduler(BleDeviceScanner::class.java.toString(), (configuration.silenceDuration * 1000).toLong(),
            (configuration.scanDuration * 1000).toLong(), ::startScan, ::stopScan).apply {
            start()
            restartCycle()
        }
    }

    @Synchronized
    fun stop() {
        val running = scheduler ?: return
        scheduler = null
        running.stop()
        stopScan()
    }

    @Synchronized
    fun onConfigurationUpdate(configuration: BleDeviceScannerConfiguration) {
        if (configuration == this.configuration) return
        this.configuration = configuration
        // Devices read with the old UUIDs are read again with the new ones.
        devices.clear()
        if (scheduler != null) {
            stop()
            start()
        }
    }

    private fun startScan() {
        scanning.set(true)
        // Registers with this scanner's own durations in milliseconds.
        bleScanCoordinator.registerListener(BleScanConfig((configuration.scanDuration * 1000).toLong(), (configuration.silenceDuration * 1000).toLong(), null), this)
        listeners.forEach { it.onScanStart() }
    }

    private fun stopScan() {
        // Makes stopScan idempotent, so stop() after a scheduler-driven stop reports only one
        // onScanStop.
        if (!scanning.getAndSet(false)) return
        bleScanCoordinator.unregisterListener(this)
        listeners.forEach { it.onScanStop() }
    }

    override fun onScanResult(scanResult: ScanResult) {
        // Every result, matching or not, counts as scan activity for the sanity check.
        listeners.forEach { it.onScan() }
        val record = scanResult.scanRecord ?: return
        // Read once, so a concurrent update cannot mix old and new UUIDs within one result.
        val config = configuration
        val beacon = record.getManufacturerSpecificData(0x004C)
        // 22 bytes cover the 2-byte prefix, the UUID at offsets 2 to 17, the major at 18 and the
        // minor at 20.
        if (beacon != null && beacon.size >= 22 && beacon[0] == 0x02.toByte() && beacon[1] == 0x15.toByte()) {
            val data = ByteBuffer.wrap(beacon)
            if (UUID(data.getLong(2), data.getLong(10)) == UUID.fromString(config.uuidBeacon)) {
                // Major and minor stay signed shorts, so 0xFFFF arrives as -1.
                detected(BleDevice(config.uuidBeacon, data.getShort(18), data.getShort(20), "", 0), scanResult.rssi)
            }
        } else if (record.serviceUuids?.contains(ParcelUuid.fromString(config.uuidService)) == true) {
            // A known address reuses its stored id. Otherwise connect may still skip the device
            // for repeated failures, a missing permission or a connection already in progress.
            devices[scanResult.device.address]?.let { detected(it, scanResult.rssi) } ?: connect(scanResult.device, scanResult.rssi, config)
        }
    }

    // The coordinator's own scan cycles are not counted; this scanner reports its own cycles.
    override fun onScanStopped() = Unit

    private fun detected(device: BleDevice, rssi: Int) {
        val detection = BleDeviceDetection(device, rssi, System.currentTimeMillis())
        listeners.forEach { it.onBleDeviceDetection(detection) }
    }

    private fun connect(device: BluetoothDevice, rssi: Int, config: BleDeviceScannerConfiguration) {
        val address = device.address
        // A threshold of 0 means no device is ever connected, since every count is at least 0.
        if ((readFailures[address] ?: 0) >= config.gattConnectionReadFailureCount ||
            (discoveryFailures[address] ?: 0) >= config.gattServiceDiscoveryFailureCount) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Plog.e("Cannot connect to $address. android.permission.BLUETOOTH_CONNECT permission is not granted")
            return
        }
        // add returns false when this address is already connecting.
        if (!connecting.add(address)) return
        listeners.forEach { it.onConnectionQueued() }
        device.connectGatt(context, false, object : BluetoothGattCallback() {
            var deviceId: String? = null

            fun failed(gatt: BluetoothGatt, failures: MutableMap<String, Int>) {
                Plog.w("GATT connection to $address failed")
                // The first failure stores 1, and each later one adds 1.
                failures.merge(address, 1, Int::plus)
                gatt.close()
                connecting.remove(address)
                listeners.forEach { it.onConnectionError() }
            }

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices()
                } else if (connecting.contains(address)) {
                    failed(gatt, readFailures)
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val characteristic = gatt.getService(UUID.fromString(config.uuidService))?.getCharacteristic(UUID.fromString(config.uuidCharDeviceId))
                // A read that cannot be issued counts as a discovery failure.
                if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null || !gatt.readCharacteristic(characteristic)) {
                    failed(gatt, discoveryFailures)
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val value = characteristic.value
                // An empty value fails here, which keeps value[0] below in range.
                if (status != BluetoothGatt.GATT_SUCCESS || value == null || value.isEmpty()) return failed(gatt, readFailures)
                // deviceId lives in this callback object, so each connection starts unread.
                if (deviceId == null) {
                    // The device id is read first, then the RSSI at one meter of the same service.
                    deviceId = String(value, Charsets.UTF_8)
                    val next = characteristic.service.getCharacteristic(UUID.fromString(config.uuidCharRssiAtOneMeter))
                    if (next == null || !gatt.readCharacteristic(next)) failed(gatt, readFailures)
                    return
                }
                // The first byte is taken as signed, so 0xC4 gives -60.
                val found = BleDevice(config.uuidService, 0, 0, deviceId!!, value[0].toInt())
                devices[address] = found
                // Removed before disconnecting, so the resulting state change is not counted as a
                // failure.
                connecting.remove(address)
                gatt.disconnect()
                gatt.close()
                listeners.forEach { it.onConnectionSuccess() }
                // The detection carries the RSSI of the scan that triggered the connection.
                detected(found, rssi)
            }
        })
    }
}
