package com.brabevel.core.nativecore.wrappers

import android.util.Log

/**
 * Logs to logcat; messages below the set level are dropped.
 */
object Plog {

    /**
     * Android priorities, VERBOSE 2 to ERROR 6, so levels compare as numbers.
     */
    enum class LogLevel(val priority: Int) { VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARNING(Log.WARN), ERROR(Log.ERROR) }

    private const val TAG = "Plog"

    /**
     * Volatile, so a level set on one thread applies to logging on all threads.
     */
    @Volatile
    private var level = LogLevel.VERBOSE

    @JvmStatic
    fun setLogLevel(logLevel: LogLevel) {
        level = logLevel
    }

    private fun log(priority: Int, message: String) {
        // With level WARNING (5), d (3) is dropped and e (6) is written.
        if (priority >= level.priority) Log.println(priority, TAG, message)
    }

    @JvmStatic fun v(message: String) = log(Log.VERBOSE, message)
    @JvmStatic fun d(message: String) = log(Log.DEBUG, message)
    @JvmStatic fun i(message: String) = log(Log.INFO, message)
    @JvmStatic fun w(message: String) = log(Log.WARN, message)
    @JvmStatic fun e(message: String) = log(Log.ERROR, message)
}
