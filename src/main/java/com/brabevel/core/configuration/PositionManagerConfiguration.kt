package com.brabevel.core.configuration

/**
 * shouldRestartBleWhenCorrupted decides whether BluetoothRecycler.getInstance returns an instance
 * or null.
 */
class PositionManagerConfiguration(
    val shouldRestartBleWhenCorrupted: Boolean,
    @get:JvmName("getIsCoreLocationEnabled") val isCoreLocationEnabled: Boolean
)
