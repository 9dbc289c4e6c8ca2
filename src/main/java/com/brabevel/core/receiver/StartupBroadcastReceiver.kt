package com.brabevel.core.receiver

import android.content.Context
import android.content.Intent
import com.brabevel.core.nativecore.wrappers.Plog

/**
 * Woken by the service's wake-up alarm; receiving it is what restores Pointr (see
 * PointrBroadcastReceiver), so there is nothing more to handle.
 */
class StartupBroadcastReceiver : PointrBroadcastReceiver<PointrBroadcastReceiver.Listener>() {

    companion object {
        @JvmStatic
        fun createStartupIntent(context: Context): Intent = Intent(context, StartupBroadcastReceiver::class.java)
    }

    override fun handleBroadcast(context: Context, intent: Intent) {
        Plog.v("Startup broadcast received, Pointr is active")
    }
}
