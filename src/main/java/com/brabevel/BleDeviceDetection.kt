package com.brabevel

/**
 * One sighting of a nearby device by the BLE device scanner.
 */
class BleDeviceDetection(val device: BleDevice, val rssiAtInteraction: Int, val timestamp: Long)

/**
 * A device seen as an iBeacon (uuid, major and minor) or, when read over GATT, by its device id
 * with the RSSI it reports at one meter.
 */
class BleDevice(
    val uuid: String,
    val major: Short,
    val minor: Short,
    val deviceId: String,
    private val rssiAtOneMeter: Int
) {

    /**
     * An empty deviceId means the device was seen as an iBeacon, so uuid, major and minor identify
     * it.
     */
    fun shouldUseMajorMinor(): Boolean = deviceId.isEmpty()

    fun getRssiAtOneMeter(): Int = rssiAtOneMeter
}
