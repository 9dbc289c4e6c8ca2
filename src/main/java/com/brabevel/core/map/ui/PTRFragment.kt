package com.brabevel.core.map.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.fragment.app.Fragment
import com.brabevel.core.management.Pointr
import com.brabevel.core.nativecore.wrappers.Plog

/**
 * Base for Pointr UI fragments: the final onStart and onStop forward to the handle hooks only once
 * onActivityCreated has seen a non-null Pointr.
 */
abstract class PTRFragment(private val layoutResourceId: Int) :
    Fragment() {

    /**
     * Notifies the availability of Pointr.
     *
     * [isPointrAvailable] is `false` when [Pointr] is not initialized.
     * Initialize Pointr through [Pointr.with(applicationContext, licenseKey)][Pointr.with]
     * before adding any [PTRFragment].
     *
     */
    protected var isPointrAvailable = false

    /**
     * Reference to the singleton instance of [Pointr].
     */
    protected val pointr: Pointr?
        get() = Pointr.getPointr()

    /**
     * Inflates the layout identified by [layoutResourceId] in the constructor.
     * To customize the way the view of this fragment is created,
     * override this method and return your own [View].
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(layoutResourceId, container, false)

    /**
     * This method is called after any views are inflated, if any. It forwards the parameters to
     * [handleOnActivityCreated] only if [pointr] is not `null`.
     *
     * As many Pointr operations require an active [android.app.Activity], it's recommended to
     * place such operations in [handleOnActivityCreated].
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Pointr is read through the getter on each access, so this check reflects whether the
        // singleton exists at this moment, not at construction.
        if (pointr == null) {
            Plog.w("Pointr is null. Did you call Pointr.with(Context applicationContext, LicenseKey licenseKey) before?")
            return
        }
        // Set only after the null check, so handleOnStart and handleOnStop never run for a
        // fragment whose onActivityCreated found no Pointr instance.
        isPointrAvailable = true

        handleOnActivityCreated(savedInstanceState)
    }

    /**
     * This method is called at the end of [onActivityCreated]. Override this method to
     * put calls to [Pointr] APIs. Unlike [onActivityCreated], the method is not called unless
     * [Pointr] is initialized successfully.
     */
    protected open fun handleOnActivityCreated(savedInstanceState: Bundle?) {
        // no-op
    }

    /**
     * This method is called after [Fragment.onStart] returns.
     * It calls [handleOnStart] only if [pointr] is not `null`.
     */
    final override fun onStart() {
        super.onStart()
        // If onActivityCreated returned early, isPointrAvailable stays false and this hook is
        // skipped for the fragment's whole life, even if Pointr is created later.
        if (isPointrAvailable)
            handleOnStart()
    }

    /**
     * Similar to [onStart], this method is called after [Fragment.onStart] returns.
     * The method is guaranteed to be called only if [Pointr] is available.
     */
    protected open fun handleOnStart() {
        // no-op
    }

    /**
     * This method is called after [Fragment.onStop] returns.
     * It calls [handleOnStop] only if [pointr] is not `null`.
     */
    final override fun onStop() {
        super.onStop()
        // Same gate as onStart, so start and stop hooks always come in matched pairs.
        if (isPointrAvailable)
            handleOnStop()
    }

    /**
     * Similar to [onStop], this method is called after [Fragment.onStop] returns.
     * The method is guaranteed to be called only if [Pointr] is available.
     */
    protected open fun handleOnStop() {
        // no-op
    }

    /**
     * Executes the provided [runnable] task when the specified [view] is laid out in [Activity]'s
     * content view and measured.
     *
     * Internally utilizes [ViewTreeObserver.OnGlobalLayoutListener] to be notified of the [view]
     * being ready.
     *
     * @param view the view for which the [runnable] is provided to be executed after initial
     * layout.
     * @param runnable the [Runnable] to be executed after [view] is measured and laid out.
     */
    fun doOnGlobalLayout(view: View, runnable: Runnable) {
        // The listener fires on every global layout until removed, so it must unregister itself to
        // run the task only once.
        view.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                runnable.run()
                // Removal happens after the task runs; if runnable throws, the listener stays
                // registered and runs again on the next layout pass.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }
}
