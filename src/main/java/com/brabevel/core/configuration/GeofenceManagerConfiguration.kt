package com.brabevel.core.configuration

/** BLE scan and pause periods in milliseconds, for the foreground and the background. */
class GeofenceManagerConfiguration(
    val scanPeriodForeground: Long,
    val betweenScanPeriodForeground: Long,
    val scanPeriodBackground: Long,
    val betweenScanPeriodBackground: Long
)
