package com.brabevel.core.map.ui.internal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.util.UnitUtil
import com.brabevel.core.map.widget.mapview.MapDataHandler
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.util.GeometryUtils
import com.brabevel.core.util.Point2D

/**
 * Debug joystick: while the knob is held off centre, the simulated pin moves on the shown level in that
 * direction, up to [STEP] (x and y run from 0 to 1 across the level) every [TICK_MS] ms, through Pointr's position simulator.
 */
internal class PinControlView(context: Context) : View(context) {

    private var mapDataHandler: MapDataHandler? = null
    /**
     * The main looper runs the tick on the UI thread, the same thread whose touch events write
     * knobX and knobY.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(90, 0, 0, 0) }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val knobReturn = FloatInterpolator()
    private var knobX = 0f
    private var knobY = 0f
    /**
     * NaN means no pin yet; the first tick seeds it.
     */
    private var pinX = Float.NaN
    private var pinY = Float.NaN

    /**
     * Reposts itself every TICK_MS until it is removed on release, cancel or detach.
     */
    private val tick = object : Runnable {
        override fun run() {
            movePin()
            handler.postDelayed(this, TICK_MS)
        }
    }

    fun setMapDataHandler(mapDataHandler: MapDataHandler) {
        this.mapDataHandler = mapDataHandler
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A fixed square whatever the measure specs. 120 dp is 360 px at density 3.
        val size = UnitUtil.convertDpToPixel(SIZE_DP, context).toInt()
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val r = width / 2f
        canvas.drawCircle(r, r, r, basePaint)
        canvas.drawCircle(r + knobX, r + knobY, r / 3, knobPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val r = width / 2f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                var dx = event.x - r
                var dy = event.y - r
                val length = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // Clamps the knob to the base circle. With r 180 and a touch 360 px away, both
                // offsets are halved so the knob sits on the rim.
                if (length > r) {
                    dx *= r / length
                    dy *= r / length
                }
                knobX = dx
                knobY = dy
                // Only DOWN starts ticking. Removing first keeps a single loop even if a DOWN
                // arrives while one is running.
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    handler.removeCallbacks(tick)
                    handler.post(tick)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(tick)
                // The offsets at release are captured so the animation scales them, not the fields
                // it is rewriting.
                val x = knobX
                val y = knobY
                // The knob slides back to the centre
                knobReturn.start(1f, 0f, ValueUpdateListener { value ->
                    knobX = x * value
                    knobY = y * value
                    invalidate()
                })
            }
        }
        invalidate()
        return true
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    private fun movePin() {
        val pointr = Pointr.getPointr() ?: return
        val level = mapDataHandler?.level ?: return
        val facility = level.facility ?: return
        val r = width / 2f
        // Before layout the width is 0, and dividing by r would give NaN or infinity.
        if (r == 0f) return
        val last = pointr.positionManager?.lastValidCalculatedLocation
        // Reseeds when there is no pin yet or the last valid location is on another level.
        if (pinX.isNaN() || last?.level != level) {
            // Starts from the last position on this level, else from the level's centre
            pinX = if (last?.level == level) last.x else 0.5f
            pinY = if (last?.level == level) last.y else 0.5f
        }
        // With the knob on the rim the pin moves STEP, 0.02 of the level per tick. At 200 ms that
        // is 0.1 per second.
        pinX += knobX / r * STEP
        pinY += knobY / r * STEP
        val latLon = GeometryUtils.getLatLngPositionFromPointrCoordinatesForFacility(Point2D(pinX, pinY), facility)
        val location = CalculatedLocation(pinX, pinY, latLon.latitude, latLon.longitude, facility.venue,
            facility, level, CalculatedLocation.LocationType.INDOOR, CalculatedLocation.LocationState.ACTIVE)
        pointr.positionSimulator?.simulateLocation(location, 0, true)
    }

    companion object {
        const val SIZE_DP = 120f
        const val STEP = 0.02f
        const val TICK_MS = 200L
    }
}
