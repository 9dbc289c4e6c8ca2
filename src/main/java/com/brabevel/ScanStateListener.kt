package com.brabevel

import android.bluetooth.le.ScanResult

/**
 * Receives what a CycledLeScanner finds, and the end of each scan window.
 */
interface ScanStateListener {
    fun onScanResult(scanResult: ScanResult)

    /**
     * Called only when a scan was actually running and has now been stopped.
     */
    fun onScanStopped()
}
