package com.brabevel.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brabevel.core.management.Pointr
import com.brabevel.core.service.PointrServiceParams

class PointrServiceRestartReceiver : BroadcastReceiver() {

    companion object {

        private const val RESTART_ACTION = "com.brabevel.core.receiver.RESTART_ACTION"
        private const val BUNDLE_PARAMS = "BUNDLE_PARAMS"

        /**
         * The intent carries an action, not a component: it reaches this receiver through its
         * RESTART_ACTION filter once the sender sets the app's package (API 26+).
         */
        fun createRestartIntent(params: PointrServiceParams): Intent = Intent(RESTART_ACTION)
                .apply {
                    putExtra(BUNDLE_PARAMS, params)
                }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }

        if (intent.action == RESTART_ACTION) {
            val pointr = Pointr.getPointr() ?: return
            // Without params the service cannot be started, so the broadcast is silently dropped.
            val params = intent.getParcelableExtra<PointrServiceParams>(BUNDLE_PARAMS) ?: return

            pointr.startAsForegroundService(params, pointr.keyValueStore.getBoolean("POINTR_KEEP_CPU_ON"))
        }
    }
}
