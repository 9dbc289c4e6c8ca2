package com.brabevel.core.management.models

/**
 * Read by the native side when the core object is created.
 */
class PointrParams(
    val caCertDir: String,
    val environment: PointrEnvironment,
    val pointrDirectory: String,
    val sdkVersion: String,
    val model: String,
    val os: String,
    val apiLevel: String,
    val brand: String,
    val appIdentifier: String,
    val licenseKeys: Map<PointrEnvironment, String>,
    val invalidCacheAllowed: Boolean
) {
    /**
     * True for every instance; callers cannot set it.
     */
    val shouldRestartBleWhenCorrupted = true
}
