package com.brabevel.core.map.widget

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Fragment's view might not be available or resources may have been recycled when we are trying to
 * access the Activity or while performing UI operations. To handle these scenarios, we keep a reference
 * to [LifecycleOwner] in order to be able to verify if fragment's lifecycle is not in
 * [Lifecycle.State.STARTED] or lower.
 */
internal class FragmentReadyTaskHandler(lifecycleOwner: LifecycleOwner) {


    /**
     * Weak, so a queued handler never keeps the fragment alive; once collected, handle treats it
     * as not ready.
     */
    private val lifecycleOwner: WeakReference<LifecycleOwner> = WeakReference(lifecycleOwner)
    private val operations: Queue<() -> Any?> = ConcurrentLinkedQueue()

    fun runPendingOperations() {
        // Drains until empty, so operations queued while draining also run; results are discarded.
        while (!operations.isEmpty()) {
            operations.poll()?.invoke()
        }
    }

    /**
     * A generic handler for optional [Fragment] operations that require availability of view or
     * [android.content.Context]. These kinds of operations are queued in [operations] list
     * and can be run later only when the lifecycle of [LifecycleOwner] is [Lifecycle.State.STARTED]
     * or higher.
     *
     * @param op the operation that's conditionally run based on lifecycle state
     * @return result of the operation if it can be run immediately; `null` otherwise.
     */
    fun <T> handle(op: () -> T?): T? {
        // A null owner, lifecycle or state counts as not ready, so the operation is queued instead
        // of run.
        val isReady = lifecycleOwner.get()?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
        return if (isReady) {
            op.invoke()
        } else {
            // Deferred operations return null now, and their later result is dropped, so callers
            // cannot tell deferral from a null result.
            operations.offer(op)
            null
        }
    }
}
