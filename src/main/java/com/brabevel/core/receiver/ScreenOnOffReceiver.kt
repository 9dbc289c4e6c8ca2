package com.brabevel.core.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Screen on/off broadcasts reach only receivers registered at runtime, so it is registered while
 * it has listeners.
 */
class ScreenOnOffReceiver private constructor() : PointrBroadcastReceiver<ScreenOnOffReceiver.Listener>() {

    companion object {
        val instance = ScreenOnOffReceiver()
    }

    override fun handleBroadcast(context: Context, intent: Intent) {
        // Only SCREEN_ON and SCREEN_OFF are registered, so every other action counts as off.
        val isOn = intent.action == Intent.ACTION_SCREEN_ON
        listeners.advertise { it.onScreenStateChanged(isOn) }
    }

    override fun onFirstListenerAdded(context: Context) {
        // One filter covers both actions. The application context matches the unregister below.
        context.applicationContext.registerReceiver(this, IntentFilter(Intent.ACTION_SCREEN_ON)
            .apply { addAction(Intent.ACTION_SCREEN_OFF) })
    }

    override fun onLastListenerRemoved(context: Context) {
        context.applicationContext.unregisterReceiver(this)
    }

    interface Listener : PointrBroadcastReceiver.Listener {
        fun onScreenStateChanged(isOn: Boolean)
    }
}
