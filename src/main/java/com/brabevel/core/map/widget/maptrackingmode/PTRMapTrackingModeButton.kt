package com.brabevel.core.map.widget.maptrackingmode

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import com.brabevel.core.R

/**
 * The tracking-mode button. Its state (0 = no user position, 1 to 4 = the [MapTrackingMode]s in
 * order) picks the icon level; state and visibility may be set from any thread.
 */
class PTRMapTrackingModeButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageButton(context, attrs) {

    interface Listener {
        fun onClick()
    }

    var listener: Listener? = null

    @Volatile
    var state: Int = 0
        set(value) {
            field = value
            // Posted so a background thread can set it while the view is touched only on the UI
            // thread. Volatile makes the new value readable at once.
            post { setImageLevel(value) }
        }

    init {
        setImageResource(R.drawable.ptr_tracking_mode)
        // The listener is read at click time, so it can be replaced later.
        setOnClickListener { listener?.onClick() }
    }

    fun show() {
        post { visibility = VISIBLE }
    }

    fun hide() {
        post { visibility = GONE }
    }

    fun toggleVisibility() {
        // Not posted, unlike show and hide; it reads and writes visibility directly.
        visibility = if (visibility == VISIBLE) GONE else VISIBLE
    }
}
