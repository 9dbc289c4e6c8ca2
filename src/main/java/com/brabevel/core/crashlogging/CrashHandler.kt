package com.brabevel.core.crashlogging

import android.content.Context
import android.util.Log
import com.brabevel.core.nativecore.wrappers.Plog

/**
 * Logs an uncaught exception, then hands it to the handler that was installed before.
 */
class CrashHandler(context: Context) : Thread.UncaughtExceptionHandler {

    private var previous: Thread.UncaughtExceptionHandler? = null

    fun install() {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Installing twice would set previous to this handler itself and recurse on every crash.
        if (current === this) return
        previous = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Logged first, because the previous handler may end the process.
        Plog.e("Crash on thread ${thread.name}: ${Log.getStackTraceString(throwable)}")
        // Without a previous handler the crash is only logged.
        previous?.uncaughtException(thread, throwable)
    }
}
