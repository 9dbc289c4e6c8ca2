/*
 * Runs a started and bindable service that can move itself to the foreground with a notification
 * built from PointrServiceParams, and tries to keep itself running. onStartCommand takes the
 * params from the start intent or, after a sticky restart with a null intent, from
 * SharedPreferences, then arms a wakeup alarm that broadcasts to StartupBroadcastReceiver. When
 * the task is removed or the service is destroyed, scheduleRestart sends the params to
 * PointrServiceRestartReceiver. If a stop intent set intentionallyStopped, it instead wipes the
 * stored params and cancels the alarm. The params field is the state shared by the notification,
 * the restart broadcast and the public getter.
 */
package com.brabevel.core.service

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import com.brabevel.NotificationChannelHelper
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.receiver.PointrServiceRestartReceiver
import com.brabevel.core.receiver.StartupBroadcastReceiver

class PointrService : Service() {
    private val binder = ServiceBinder()
    /**
     * Set on every successful onStartCommand and null until then; while null, the notification
     * falls back to a blank default and scheduleRestart skips its broadcast.
     */
    private var params: PointrServiceParams? = null
    /**
     * Becomes true only in startAsForeground; the stop path resets it, and onCreate starts each
     * new instance at false.
     */
    private var foreground = false
    /**
     * Set only by the stop action, so scheduleRestart can tell a requested stop from a system kill
     * or a removed task.
     */
    private var intentionallyStopped = false
    /**
     * Cached by createAlarmIntent so that setting and cancelling the alarm use the same
     * PendingIntent object.
     */
    private var alarmIntent: PendingIntent? = null

    /**
     * Local binder: a bound client reaches the running instance directly through service.
     */
    inner class ServiceBinder : Binder() {
        val service: PointrService
            get() = this@PointrService
    }

    companion object {
        /**
         * Derived from the class name string, so every instance and every start uses the same
         * notification id.
         */
        private val serviceNotificationId = PointrService::class.java.toString().hashCode()

        @JvmStatic
        fun createStartIntent(context: Context, params: PointrServiceParams, asForeground:Boolean): Intent {
            return Intent(context, PointrService::class.java).apply {
                action = if (asForeground) "ACTION_POINTR_SERVICE_START_AS_FOREGROUND" else "ACTION_POINTR_SERVICE_START"
                putExtra("POINTR_SERVICE_PARAMS", params)
            }
        }

        @JvmStatic
        fun createStopIntent(context: Context): Intent {
            return Intent(context, PointrService::class.java).apply {
                action = "ACTION_POINTR_SERVICE_STOP"
            }
        }
    }

    // PUBLIC APIs --------------------------------------------------------------------------------

    val isForegroundService: Boolean
        get() = foreground

    val pointrServiceParams: PointrServiceParams?
        get() = params

    override fun onCreate() {
        super.onCreate()
        foreground = false
    }

    override fun onBind(intent: Intent?): IBinder? {
        return createBinder(
            intent
        )
    }

    /**
     * Ignores the intent and returns the one binder created with the instance, so every bind gets
     * the same object.
     */
    fun createBinder(intent: Intent?): ServiceBinder {
        return binder
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        super.onStartCommand(
            intent,
            flags,
            startId
        )
        Plog.d("onStartCommand")
        // The stop check runs first, so a stop intent never touches params or the alarm here;
        // cleanup happens later in onDestroy through scheduleRestart.
        if (intent?.action == "ACTION_POINTR_SERVICE_STOP") {
            intentionallyStopped = true
            foreground = false
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // A null intent means the system recreated the sticky service; the params are then rebuilt
        // from the string that saveParams stored.
        if (intent == null) {
            Plog.d("Intent is null. Will try to read from storage")
            val serializedParams = loadParams()
            if (serializedParams.isNullOrEmpty()) {
                Plog.w("Service restarted with null intent and params is not available. Either storage is corrupted or a system error occurred!")
                stopSelf()
                return Service.START_NOT_STICKY
            } else {
                Plog.d("Intent was null but, notification params recovered")
                // deserialize returns null for an unreadable stored string, for example one naming
                // an activity class that no longer exists, and that also ends the service.
                params = PointrServiceParams.deserialize(serializedParams)
                if (params == null) {
                    Plog.e(PointrServiceParams::class.java.toString() + " is null. Can't start foreground service")
                    stopSelf()
                    return Service.START_NOT_STICKY
                }
            }
        } else {
            // A start intent without params stops the service without saving, so any params stored
            // earlier stay as they were.
            params = intent.getParcelableExtra("POINTR_SERVICE_PARAMS")
            if (params == null) {
                Plog.w("PointrServiceParams can't be null. Can't properly start foreground service")
                stopSelf()
                return Service.START_NOT_STICKY
            }
            Plog.d("Notification params available. params = " + params?.serialize())
            // Saved so that a later restart with a null intent can rebuild them.
            saveParams(params!!)
        }
        // Only the explicit foreground action promotes the service, so a restart with a null
        // intent stays in the background; below Android O this call never runs.
        if (intent?.action == "ACTION_POINTR_SERVICE_START_AS_FOREGROUND" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startAsForeground()
        }
        // The alarm is re-armed on each start, and START_STICKY asks the system to recreate the
        // service with a null intent if it is killed.
        setWakeupAlarm()
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Plog.d("onTaskRemoved")
        scheduleRestart()
    }

    override fun onDestroy() {
        super.onDestroy()
        Plog.d("onDestroy")
        // Runs both after a stop request and after a system kill; scheduleRestart tells the two
        // apart through intentionallyStopped.
        scheduleRestart()
    }

    /**
     * Unlike the guarded call in onStartCommand, this public method has no SDK check; the flag is
     * set before startForeground reads the notification.
     */
    fun startAsForeground() {
        foreground = true
        startForeground(
            serviceNotificationId,
            notification
        )
    }

    /**
     * Built fresh on each read; on Android O and above the channel is created first, because
     * notifications there need a channel.
     */
    private val notification: Notification
        private get() {
            Plog.d("getNotification")
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelHelper.createChannel(
                    applicationContext,
                    "com.brabevel.core.service.NOTIFICATION_CHANNEL"
                )
                Notification.Builder(
                    applicationContext,
                    "com.brabevel.core.service.NOTIFICATION_CHANNEL"
                )
            } else {
                Notification.Builder(
                    applicationContext
                )
            }
            if (params != null) {
                val targetActivity: Class<Activity> = params!!.targetActivity
                // The two branches differ only in FLAG_IMMUTABLE, which is added from Android M
                // onwards, where the flag exists.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder
                        .setContentTitle(params!!.title)
                        .setContentText(params!!.description)
                        .setSmallIcon(params!!.smallIconRes)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(
                            PendingIntent.getActivity(
                                applicationContext,
                                0,
                                Intent(
                                    applicationContext,
                                    targetActivity
                                ),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                        )
                        .build()
                } else {
                    builder
                        .setContentTitle(params!!.title)
                        .setContentText(params!!.description)
                        .setSmallIcon(params!!.smallIconRes)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(
                            PendingIntent.getActivity(
                                applicationContext,
                                0,
                                Intent(
                                    applicationContext,
                                    targetActivity
                                ),
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )
                        .build()
                }
            } else {
                Plog.d("Notification related params are null, returning default notification")
                return builder.build()
            }
        }

    private fun scheduleRestart() {
        // An intentional stop clears the stored params and cancels the alarm, so a later
        // null-intent restart finds no params and the wakeup broadcast does not fire.
        if (intentionallyStopped) {
            Plog.v("Service is intentionally stopped. Won't trigger restart")
            clearParams()
            cancelWakeupAlarm()
            return
        }
        Plog.v(PointrService::class.java.toString() + " should restart")
        if (params != null) {
            Plog.v("Will restart with params =  " + params!!.serialize())
            // setPackage limits the restart broadcast to receivers in this app's own package.
            applicationContext.sendBroadcast(
                PointrServiceRestartReceiver.createRestartIntent(
                    params!!
                ).setPackage(packageName)
            )
        } else {
            Plog.d("Params are null. Can't restart " + PointrService::class.java.toString() + " ")
        }
    }

    private fun setWakeupAlarm() {
        val alarmManager =
            applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager?
        if (alarmManager == null) {
            Plog.w("AlarmManager is null. Can't set wakeup alarm")
            return
        }
        // 9 * 60 * 1000 = 540000 ms, so the alarm fires nine minutes of elapsed time after this
        // start, with time asleep counted. Each new start replaces the earlier alarm, because the
        // PendingIntent is the same.
        val alarmTrigger = SystemClock.elapsedRealtime() + 9 * 60 * 1000
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setAndAllowWhileIdle lets the alarm fire during Doze on Android M and above; older
            // versions use plain set.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                alarmTrigger,
                createAlarmIntent()
            )
        } else {
            alarmManager.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                alarmTrigger,
                createAlarmIntent()
            )
        }
    }

    /**
     * The PendingIntent matches the one an earlier instance set, so its alarm is cancelled too.
     */
    private fun cancelWakeupAlarm() {
        val alarmManager =
            applicationContext.getSystemService(ALARM_SERVICE) as AlarmManager?
        if (alarmManager == null) {
            Plog.w("AlarmManager is null. Can't set wakeup alarm")
            return
        }
        alarmManager.cancel(createAlarmIntent())
    }

    private fun createAlarmIntent(): PendingIntent {
        // Created once per instance; request code 0 with FLAG_UPDATE_CURRENT yields a
        // PendingIntent that matches across calls.
        if (alarmIntent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    0,
                    StartupBroadcastReceiver.createStartupIntent(
                        applicationContext
                    ),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                alarmIntent = PendingIntent.getBroadcast(
                    applicationContext,
                    0,
                    StartupBroadcastReceiver.createStartupIntent(
                        applicationContext
                    ),
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
        }
        return alarmIntent!!
    }

    /**
     * Stored as the Gson string from serialize under one key in the PointrSDK preferences; apply
     * writes in the background.
     */
    private fun saveParams(params: PointrServiceParams) {
        applicationContext.getSharedPreferences(
            "PointrSDK",
            MODE_PRIVATE
        ).edit().putString("POINTR_SERVICE_PARAMS", params.serialize()).apply()
    }

    /**
     * Returns null when nothing was saved or after clearParams has run.
     */
    private fun loadParams(): String? {
        return applicationContext.getSharedPreferences(
            "PointrSDK",
            MODE_PRIVATE
        ).getString("POINTR_SERVICE_PARAMS", null)
    }

    private fun clearParams() {
        applicationContext.getSharedPreferences(
            "PointrSDK",
            MODE_PRIVATE
        ).edit().remove("POINTR_SERVICE_PARAMS").apply()
    }
}
