package com.brabevel

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process

/**
 * execute, schedule, executeDelayed and runInBackground run in order on the executor's own
 * thread; post and postDelayed run on the main thread. cancel/cancelAll drop pending work of
 * both, cancel(r) only that of r; after shutdown the thread is gone and new background work is
 * dropped.
 */
class BackgroundExecutor @JvmOverloads constructor(name: String, priority: Int = Process.THREAD_PRIORITY_BACKGROUND) {

    /**
     * The thread starts here so the Handler below can take its looper. It runs until shutdown.
     */
    private val thread = HandlerThread(name, priority).apply { start() }
    private val worker = Handler(thread.looper)
    private val main = Handler(Looper.getMainLooper())

    fun execute(r: Runnable) {
        worker.post(r)
    }

    fun runInBackground(r: Runnable) = execute(r)

    fun schedule(delayMillis: Long, r: Runnable) {
        worker.postDelayed(r, delayMillis)
    }

    fun executeDelayed(delayMillis: Long, r: Runnable) = schedule(delayMillis, r)

    fun post(r: Runnable) {
        main.post(r)
    }

    fun postDelayed(delayMillis: Long, r: Runnable) {
        main.postDelayed(r, delayMillis)
    }

    fun cancelAll() {
        // A null token removes every pending callback and message of this handler.
        worker.removeCallbacksAndMessages(null)
        // Only work posted through this executor's own main Handler is removed, not other
        // main-thread work.
        main.removeCallbacksAndMessages(null)
    }

    fun cancel() = cancelAll()

    fun cancel(r: Runnable) {
        worker.removeCallbacks(r)
        main.removeCallbacks(r)
    }

    fun shutdown() {
        cancelAll()
        // quit drops messages still queued. Background work posted after this is not run.
        thread.quit()
    }
}
