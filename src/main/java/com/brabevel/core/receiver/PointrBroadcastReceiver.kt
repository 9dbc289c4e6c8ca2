/*
 * Base receiver that first tries to bring the Pointr SDK back to its earlier state on each
 * broadcast, then gives the intent to the subclass only if Pointr is running. Recovery either
 * restarts the foreground service from parameters saved in shared preferences, or calls start when
 * a stored state other than OFF is found. Subclasses also get hooks on the listener set: one runs
 * when it goes from empty to non-empty, the other when it becomes empty.
 */
package com.brabevel.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brabevel.core.management.Pointr
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.service.PointrServiceParams
import com.brabevel.core.util.PTRAdvertiserImpl

/**
 * Base receiver class to handle broadcasts. Tries to restore Pointr's previous state before
 * acting on a received broadcast.
 */
abstract class PointrBroadcastReceiver<T : PointrBroadcastReceiver.Listener> : BroadcastReceiver() {

    protected val listeners = PTRAdvertiserImpl<T>()

    override fun onReceive(context: Context?, intent: Intent) {
        if (context == null) {
            Plog.e("Context is null, broadcast receiver will not work")
            return
        }

        // Recovery runs before the active check, so a broadcast that arrives after a process
        // restart can start Pointr and still be handled, if the state is no longer OFF by then.
        recoverPointr(context)

        if (isPointrActive()) {
            handleBroadcast(context, intent)
        } else {
            Plog.i("Pointr is not ready, not acting on received broadcast event")
        }
    }

    /**
     * Register the [listener] to receive events
     */
    fun registerListener(context: Context, listener: T) {
        // The emptiness check comes before adding, so the hook runs only on the move from no
        // listeners to one.
        if (listeners.isListenersEmpty()) {
            onFirstListenerAdded(context)
        }

        listeners.addListener(listener)
    }

    /**
     * Unregister the [listener] so it won't receive events
     */
    fun unregisterListener(context: Context, listener: T) {
        listeners.removeListener(listener)

        // The check comes after removal, so the hook also runs when an unregistered listener is
        // removed while none remain.
        if (listeners.isListenersEmpty()) {
            onLastListenerRemoved(context)
        }
    }

    protected abstract fun handleBroadcast(context: Context, intent: Intent)

    /**
     * A Pointr that is not initialized counts as inactive.
     */
    protected fun isPointrActive(): Boolean {
        val pointr = Pointr.getPointr()
        return pointr != null && pointr.state != Pointr.State.OFF
    }

    private fun recoverPointr(context: Context) {
        val pointr = Pointr.getPointr()

        if (pointr == null) {
            Plog.w("Pointr is not initialized yet. Please initialize pointr on Application#onCreate")
            return
        }

        // Recovery acts only when Pointr is OFF; any other state means it is already running.
        if (pointr.state != Pointr.State.OFF) {
            Plog.v("Pointr state is already other than OFF. Won't proceed to recover since it's already active")
            return
        }

        val keyValueStore = pointr.keyValueStore

        // The service flag wins: when it is set, the stored state is ignored and the service
        // restarts with the saved parameters and the stored CPU flag.
        if (keyValueStore.getBoolean("POINTR_STARTED_AS_SERVICE")) {

            val serviceParams = context.getSharedPreferences("PointrSDK", Context.MODE_PRIVATE)
                    .getString("POINTR_SERVICE_PARAMS", null)

            if (serviceParams.isNullOrEmpty()) {
                Plog.w("Even though pointr is started as a service previously, service params are null. Can't restart pointr service")
                return
            }

            Plog.v("Pointr is started as service previously. Restarting pointr service")

            val params = PointrServiceParams.deserialize(serviceParams)

            if (params == null) {
                Plog.e("Can't start foreground service. ${PointrServiceParams::class.java} is null!")
                return
            }

            Plog.v("Starting pointr foreground service")
            pointr.startAsForegroundService(params, keyValueStore.getBoolean("POINTR_KEEP_CPU_ON"))
        } else {
            Plog.v("Pointr was not started as a service previously. Won't restart service")

            val previousState = keyValueStore.getLong("POINTR_STATE")

            // Long.MIN_VALUE is taken to mean no state was ever saved.
            if (previousState == Long.MIN_VALUE) {
                Plog.v("Pointr is not started previously")
                return
            }

            // The stored value is narrowed to Int before lookup, and the null check below catches
            // a value that maps to no state.
            val state = Pointr.State.valueOf(previousState.toInt())

            if (state == null) {
                Plog.w("Previous state is unknown. Won't start pointr. State ordinal = $previousState")
                return
            }

            if (state == Pointr.State.OFF) {
                Plog.i("Last pointr state is OFF. Pointr won't restart")
                return
            }

            Plog.i("Last pointr state is not OFF. Starting pointr. Last state = $state")

            pointr.start()
        }
    }

    protected open fun onFirstListenerAdded(context: Context) {
        // Do nothing by default
    }

    protected open fun onLastListenerRemoved(context: Context) {
        // Do nothing by default
    }

    interface Listener {
        // Marker interface
    }

}
