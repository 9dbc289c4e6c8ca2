package com.brabevel

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.brabevel.core.management.ConfigurationManager

/**
 * Power cycles Bluetooth: the adapter is switched off and switched on again once it reports off.
 */
class BluetoothRecycler private constructor() {

    fun recycle(context: Context) {
        val appContext = context.applicationContext
        // Without a Bluetooth service or adapter there is nothing to cycle.
        val adapter = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter ?: return
        // This receiver is registered before disable() runs, so the STATE_OFF broadcast cannot be
        // missed.
        val switchOn = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // -1 stands for no state. Intermediate states such as turning off are ignored.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    // Unregistering first means the adapter is enabled at most once per recycle
                    // call.
                    appContext.unregisterReceiver(this)
                    adapter.enable()
                }
            }
        }
        appContext.registerReceiver(switchOn, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Apps targeting API 33+ may not switch Bluetooth, and then disable() refuses.
        if (!adapter.disable()) appContext.unregisterReceiver(switchOn)
    }

    companion object {
        /**
         * getInstance hands this instance out only when the configuration allows restarts.
         */
        private val instance = BluetoothRecycler()

        /**
         * Null when the configuration does not allow restarting BLE when it is corrupted.
         */
        @JvmStatic
        fun getInstance(configurationManager: ConfigurationManager): BluetoothRecycler? =
            if (configurationManager.globalConfiguration.positionManagerConfiguration.shouldRestartBleWhenCorrupted) instance else null
    }
}
