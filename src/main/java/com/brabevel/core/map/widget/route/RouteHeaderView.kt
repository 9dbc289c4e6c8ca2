package com.brabevel.core.map.widget.route

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.brabevel.core.R

/**
 * The header shown during a route: the next direction (a tap gives [Event.CLICK]) and a cancel
 * button ([Event.CANCEL]).
 */
class RouteHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    enum class Event { CLICK, CANCEL }

    fun interface Listener {
        fun onRouteHeaderViewEvent(event: Event, view: RouteHeaderView)
    }

    var listener: Listener? = null

    private val directionTextView = TextView(context)

    init {
        setBackgroundColor(Color.WHITE)
        // Zero width with weight 1 lets the text take the space the button leaves.
        addView(directionTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(Button(context).apply {
            setText(R.string.route_header_cancel)
            setOnClickListener { listener?.onRouteHeaderViewEvent(Event.CANCEL, this@RouteHeaderView) }
        })
        // Taps on the button go to its own listener, so only taps elsewhere on the header give
        // CLICK.
        setOnClickListener { listener?.onRouteHeaderViewEvent(Event.CLICK, this) }
        visibility = GONE
    }

    /** Shows the first of the directions still to follow. */
    fun updateNextDirection(directions: List<String>) {
        // An empty list clears the text.
        directionTextView.text = directions.firstOrNull() ?: ""
    }

    fun show() {
        // Not posted, so this must run on the UI thread.
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    fun toggleVisibility() {
        visibility = if (visibility == VISIBLE) GONE else VISIBLE
    }
}
