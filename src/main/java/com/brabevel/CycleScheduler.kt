/*
 * Runs a repeating start/stop cycle on its own HandlerThread. start() creates the thread and
 * handler, restartCycle() runs the start callback and schedules the next step, and stop() quits
 * the thread and drops pending callbacks. restartCycle() needs start() first; without it the
 * handler is null, so the start callback runs once and nothing is scheduled.
 */
package com.brabevel

import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import java.util.concurrent.atomic.AtomicInteger

class CycleScheduler(
        threadName: String = "",
        private val startDelay: Long,
        private val stopDelay: Long,
        private val cycleStartFun: () -> Unit,
        private val cycleStopFun: () -> Unit) {

    companion object {

        private val threadCounter = AtomicInteger(1)
    }

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var threadName = ""

    init {
        this.threadName = when {
            // An unnamed scheduler gets the class name plus a counter; incrementAndGet on a
            // counter that starts at 1 makes the first such name end in -2.
            TextUtils.isEmpty(threadName) -> CycleScheduler::class.java.toString() + "-" + threadCounter.incrementAndGet()
            else -> threadName
        }
    }

    @Synchronized
    fun start() {
        if (handlerThread == null && handler == null) {
            handlerThread = HandlerThread(threadName)
            handlerThread!!.start()
            handler = Handler(handlerThread!!.looper)
        }
    }

    @Synchronized
    fun stop() {
        if (handler != null && handlerThread != null) {
            handlerThread!!.quit()
            handler!!.removeCallbacksAndMessages(null)
            handlerThread = null
            handler = null
        }
    }

    @Synchronized
    fun restartCycle() {
        startCycle()
    }

    @Synchronized
    private fun startCycle() {
        cycleStartFun()
        when {
            // With startDelay 5000 and stopDelay 1000, the stop callback runs 1 s after start and
            // the next start 5 s after that, a 6 s period; with startDelay 0, only the start
            // callback repeats, every stopDelay.
            startDelay > 0 -> handler?.postDelayed({ stopCycle() }, stopDelay)
            stopDelay > 0 -> handler?.postDelayed({ startCycle() }, stopDelay)
        }
    }

    @Synchronized
    private fun stopCycle() {
        cycleStopFun()
        handler?.postDelayed({ startCycle() }, startDelay)
    }
}
