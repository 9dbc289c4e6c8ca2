package com.brabevel.core.configuration

/**
 * The scanner uses the iOS advertising UUID and the advertiser the Android one. Durations are in
 * seconds.
 */
class InteractionManagerConfiguration(
    val bluetoothServiceUuidBeacon: String,
    val bluetoothServiceUuidServiceAdvertisingIos: String,
    val bluetoothServiceUuidServiceAdvertisingAndroid: String,
    val bluetoothServiceUuidCharDeviceId: String,
    val bluetoothServiceUuidCharRssiAtOneMeter: String,
    val deviceScannerScanDurationAndroid: Float,
    val deviceScannerSilenceDurationAndroid: Float,
    val deviceScannerSanityCycleThresholdAndroid: Int,
    val gattConnectionReadFailureCount: Int,
    val gattDiscoveryFailureCount: Int,
    val deviceAdvertiseDurationAndroid: Float,
    val deviceAdvertiseSilenceDurationAndroid: Float,
    val deviceAdvertiseSanityCycleThresholdAndroid: Int,
    @get:JvmName("getIsEnabled") val isEnabled: Boolean
)
