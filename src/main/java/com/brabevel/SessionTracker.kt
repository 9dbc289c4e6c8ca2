package com.brabevel

import android.content.Context
import com.brabevel.core.nativecore.wrappers.Plog

/**
 * A session starts with the tracker and ends with endSession.
 */
class SessionTracker(context: Context) {

    private var sessionStart: Long = System.currentTimeMillis()

    fun endSession() {
        Plog.v("Session ended after ${System.currentTimeMillis() - sessionStart} ms")
        // Resetting the start makes the next endSession measure from this point.
        sessionStart = System.currentTimeMillis()
    }
}
