package com.brabevel.core.receiver

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Registered with the system only while it has listeners; each bluetooth state change reaches
 * them as a BluetoothAdapter.STATE_* value.
 */
class BluetoothStateChangeReceiver private constructor() : PointrBroadcastReceiver<BluetoothStateChangeReceiver.Listener>() {

    companion object {
        @JvmField
        val instance = BluetoothStateChangeReceiver()

        @JvmStatic
        fun getInstance() = instance
    }

    override fun handleBroadcast(context: Context, intent: Intent) {
        // If the extra is missing, listeners receive BluetoothAdapter.ERROR like any other state.
        val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
        listeners.advertise { it.onBluetoothStateChanged(state) }
    }

    override fun onFirstListenerAdded(context: Context) {
        // Registered on the application context, and unregistered on that same context below, so
        // the pair matches whichever context added the listener.
        context.applicationContext.registerReceiver(this, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onLastListenerRemoved(context: Context) {
        context.applicationContext.unregisterReceiver(this)
    }

    interface Listener : PointrBroadcastReceiver.Listener {
        fun onBluetoothStateChanged(state: Int)
    }
}
