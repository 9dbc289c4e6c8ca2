/*
 * Reports internet connectivity changes to registered ConnectivityListener instances, keeping a
 * system network callback registered only while at least one listener exists. The first
 * registration creates a background handler thread and registers the callback. Removing the last
 * listener unregisters the callback and shuts the thread down. Lost and unavailable events are
 * dispatched to listeners as false, and available events as true.
 */
package com.brabevel

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process

import com.brabevel.core.connectivity.PTRConnectivityCoordinator
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.PTRAdvertiserImpl

internal open class ConnectivityAdvertiser(private val context: Context) : PTRAdvertiserImpl<Any>() {

    /**
     * Created on the first registration and cleared on teardown; the handler wraps its looper,
     * which carries callback delivery on API 26 and above.
     */
    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    interface ConnectivityListener {
        fun onConnectivityChanged(connected: Boolean)
    }

    /**
     * Generic entry points cast to ConnectivityListener, so passing any other type throws
     * ClassCastException.
     */
    override fun addListener(listener: Any) {
        registerListener(listener as ConnectivityListener)
    }

    override fun removeListener(listener: Any) {
        unregisterListener(listener as ConnectivityListener)
    }

    /**
     * Emptiness is checked before adding, so only the first listener registers the callback;
     * super.addListener is called so the call does not loop back through addListener above.
     */
    open fun registerListener(listener: ConnectivityListener) {
        if (isListenersEmpty()) {
            registerNetworkCallback()
        }
        super.addListener(listener)
    }

    open fun unregisterListener(listener: ConnectivityListener) {
        // Removal happens first so the emptiness check sees only the remaining listeners.
        super.removeListener(listener)
        if (isListenersEmpty()) {
            unregisterNetworkCallback()
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            super.onLost(network)
            Plog.v("Network connection is lost")
            AdvertiserDispatch.dispatch(this@ConnectivityAdvertiser) { listener ->
                (listener as ConnectivityListener).onConnectivityChanged(false)
            }
        }

        override fun onUnavailable() {
            super.onUnavailable()
            Plog.v("Network connection is unavailable")
            AdvertiserDispatch.dispatch(this@ConnectivityAdvertiser) { listener ->
                (listener as ConnectivityListener).onConnectivityChanged(false)
            }
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Plog.v("Network connection is available")
            AdvertiserDispatch.dispatch(this@ConnectivityAdvertiser) { listener ->
                (listener as ConnectivityListener).onConnectivityChanged(true)
            }
        }
    }

    private fun registerNetworkCallback() {
        if (handlerThread == null) {
            handlerThread = HandlerThread(
                PTRConnectivityCoordinator::class.java.toString(),
                Process.THREAD_PRIORITY_BACKGROUND
            ).also { ht ->
                ht.start()
                handler = Handler(ht.looper)
            }
        }
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // On API 26 and above the default-network callback is delivered on the handler thread; on
        // older levels the callback is registered with the internet-capability request, which is
        // built in both cases but used only here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (handler != null && cm != null) {
                cm.registerDefaultNetworkCallback(
                    networkCallback,
                    handler!!
                )
            }
        } else if (cm != null) {
            cm.registerNetworkCallback(
                request,
                networkCallback
            )
        }
    }

    /**
     * An IllegalArgumentException from unregistering a callback that is not registered is logged
     * and swallowed, so the thread teardown still runs.
     */
    private fun unregisterNetworkCallback() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (cm != null) {
            try {
                cm.unregisterNetworkCallback(networkCallback)
            } catch (e: IllegalArgumentException) {
                Plog.w("Exception while unregistering network callback: ${e.message}")
            }
        }
        // The looper is quit safely, and the thread and handler references are dropped, so the
        // next registration creates a fresh thread.
        handlerThread?.also { handlerThread ->
            if (handlerThread.isAlive) {
                handlerThread.interrupt()
                handlerThread.quitSafely()
            }
        }
        handlerThread = null
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }
}
