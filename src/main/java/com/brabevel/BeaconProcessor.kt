package com.brabevel

import com.brabevel.core.nativecore.wrappers.Plog

/**
 * Told of every scanned beacon that passed parsing and the UUID check.
 */
class BeaconProcessor private constructor() {

    fun onBeaconScanned() {
        Plog.v("Beacon scanned")
    }

    companion object {
        /**
         * One eagerly created instance. The private constructor keeps it the only one.
         */
        private val instance = BeaconProcessor()

        @JvmStatic
        fun getInstance() = instance
    }
}
