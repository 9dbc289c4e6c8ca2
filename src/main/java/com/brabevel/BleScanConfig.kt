/*
 * Immutable settings for a BLE scan: scan and silence durations in milliseconds, plus optional
 * filters.
 */
package com.brabevel

import android.bluetooth.le.ScanFilter

data class BleScanConfig(
    val scanDurationInMillis: Long,
    val silenceDurationInMillis: Long,
    val scanFilters: List<ScanFilter>?)
