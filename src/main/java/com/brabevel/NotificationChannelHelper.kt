package com.brabevel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

object NotificationChannelHelper {

    /**
     * Also the channel's visible name, since createChannel passes the same id for both.
     */
    private const val CHANNEL_ID = "com.brabevel.core.service.NOTIFICATION_CHANNEL"

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Notification channels exist from API 26; below that nothing is created.
     */
    fun createChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists makes no second channel, so
            // repeated calls are allowed.
            manager(context).createNotificationChannel(
                NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    /**
     * Posts on the SDK's own channel, creating it first; a later call with the same id replaces
     * the notification.
     */
    fun sendNotification(context: Context, id: Int, title: String, text: String, smallIcon: Int, intent: PendingIntent) {
        createChannel(context, CHANNEL_ID)
        // The builder that takes a channel needs API 26. Older versions use the one without it.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID)
            else Notification.Builder(context)
        // setAutoCancel removes the notification when the user taps it.
        manager(context).notify(id, builder.setContentTitle(title).setContentText(text).setSmallIcon(smallIcon)
            .setContentIntent(intent).setAutoCancel(true).build())
    }

    fun removeNotification(context: Context, id: Int) {
        // Removes the notification posted under the same id, if it is still shown.
        manager(context).cancel(id)
    }
}
