package com.brabevel.core.receiver

import android.content.Context
import android.content.Intent
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.PTRAdvertiserImpl
import com.google.android.gms.location.GeofencingEvent

/**
 * Declared in the manifest and woken by the geofencing client's PendingIntent; each transition
 * reaches the listeners with the triggering request ids and the Geofence.GEOFENCE_TRANSITION_*
 * type.
 */
class GpsGeofenceBroadcastReceiver : PointrBroadcastReceiver<GpsGeofenceBroadcastReceiver.Listener>() {

    companion object {
        /**
         * Kept in the companion because the system creates a new receiver for each broadcast. The
         * inherited instance listeners are never used here.
         */
        private val geofenceListeners = PTRAdvertiserImpl<Listener>()

        @JvmStatic
        fun addListener(listener: Listener) = geofenceListeners.addListener(listener)

        @JvmStatic
        fun removeListener(listener: Listener) = geofenceListeners.removeListener(listener)
    }

    override fun handleBroadcast(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent)
        // A null or failed event is logged and dropped, and listeners hear nothing.
        if (event == null || event.hasError()) {
            Plog.w("Geofencing event is missing or has error ${event?.errorCode}")
            return
        }
        // An event with no triggering geofences also ends here, silently.
        val requestIds = event.triggeringGeofences?.map { it.requestId } ?: return
        geofenceListeners.advertise { it.onGeofenceTransition(requestIds, event.geofenceTransition) }
    }

    interface Listener : PointrBroadcastReceiver.Listener {
        fun onGeofenceTransition(requestIds: List<String>, transitionType: Int)
    }
}
