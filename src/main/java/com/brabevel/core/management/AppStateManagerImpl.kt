package com.brabevel.core.management

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.brabevel.core.util.CppSharedPtr
import com.brabevel.core.util.PTRAdvertiserImpl

/**
 * Starts from the process importance, then counts the app's started activities: a start means
 * foreground, the last stop background. Listeners are told on the main thread.
 */
class AppStateManagerImpl(nativeRef: CppSharedPtr, context: Context) : PTRAdvertiserImpl<AppStateManager.Listener>(),
    AppStateManager, Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    /**
     * Activities started before registration are never counted. The starting value therefore comes
     * from the process importance.
     */
    override var appState = if (isProcessInForeground()) 3 else 2
        private set

    /**
     * Throws ClassCastException if the application context is not an Application.
     */
    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
    }

    private fun isProcessInForeground() = ActivityManager.RunningAppProcessInfo()
        .also { ActivityManager.getMyMemoryState(it) }.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

    private fun update(newState: Int) {
        val oldState = appState
        appState = newState
        if (oldState != newState) advertise { it.onAppStateManagerChangeState(newState, oldState) }
    }

    override fun onActivityStarted(activity: Activity) {
        // Each start sets 3. update notifies only if the state was 2.
        startedActivities++
        update(3)
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at 0, because stops can arrive for activities started before registration.
        startedActivities = maxOf(0, startedActivities - 1)
        if (startedActivities == 0) update(2)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
