package com.brabevel.core.bluetooth.models

/**
 * One beacon reading as the native core reads it.
 */
class RawBeaconData(
    val major: Short,
    val minor: Short,
    val uuid: String,
    val rssi: Int,
    val advertisementData: Map<String, String?>,
    val timestamp: Long
) {

    /**
     * Unset fields keep their defaults: zero numbers, an empty uuid and empty advertisement data.
     */
    class Builder {
        private var major: Short = 0
        private var minor: Short = 0
        private var uuid = ""
        private var rssi = 0
        private var advertisementData: Map<String, String?> = emptyMap()
        private var timestamp = 0L

        /**
         * Each setter returns this builder, so calls can be chained.
         */
        fun setMajor(major: Short) = apply { this.major = major }

        fun setMinor(minor: Short) = apply { this.minor = minor }

        fun setUuid(uuid: String) = apply { this.uuid = uuid }

        fun setRssi(rssi: Int) = apply { this.rssi = rssi }

        fun setAdvertisementData(advertisementData: Map<String, String?>) = apply { this.advertisementData = advertisementData }

        fun setTimestamp(timestamp: Long) = apply { this.timestamp = timestamp }

        /**
         * Can be called more than once. Each call makes a new object from the current values.
         */
        fun build() = RawBeaconData(major, minor, uuid, rssi, advertisementData, timestamp)
    }
}
