package com.brabevel.core.connectivity

import com.brabevel.ConnectivityAdvertiser
import com.brabevel.core.util.CppSharedPtr

/**
 * Listens to the connectivity advertiser between start and stop and hands each change to the
 * native network coordinator.
 */
internal class PTRConnectivityCoordinator(
    private val nativeRef: CppSharedPtr,
    private val connectivityAdvertiser: ConnectivityAdvertiser
) : ConnectivityAdvertiser.ConnectivityListener {

    /**
     * Registers this object, and stop removes the same object. Changes arrive only in between.
     */
    fun start() {
        connectivityAdvertiser.registerListener(this)
    }

    fun stop() {
        connectivityAdvertiser.unregisterListener(this)
    }

    /**
     * Every change is forwarded as is. Repeated values are not filtered.
     */
    override fun onConnectivityChanged(connected: Boolean) {
        onConnectivityChanged0(nativeRef, connected)
    }

    private external fun onConnectivityChanged0(nativeRef: CppSharedPtr, connected: Boolean)
}
