package com.brabevel.core.map.widget.mapview

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import com.brabevel.core.map.ui.internal.PinControlView
import com.brabevel.core.map.util.UnitUtil
import com.brabevel.core.map.widget.BeaconSelectionFragment
import com.brabevel.core.map.widget.GeofenceSelectionFragment
import com.brabevel.core.nativecore.wrappers.Plog
import java.lang.ref.WeakReference

/**
 * INTERNAL CLASS
 *
 * This class enables or disables certain debug tools from the Canvas.
 */
internal class DebugTools(map: PTRMapCanvas, private val mapDataHandler: MapDataHandler) {

    /**
     * Held weakly so these debug tools do not keep the canvas alive.
     */
    private val map: WeakReference<PTRMapCanvas> = WeakReference(map)

    private var pinControlView: PinControlView? = null
    private var beaconSelector: Button? = null
    private var geofenceSelector: Button? = null

    /**
     * Displays the joystick to trigger the [PinControlView], and buttons to select the beacon type and geofences to
     * be tested on the Canvas.
     *
     * @param isEnabled if true, the joystick is trigger. If false, the debug view is closed
     */
    fun enablePinJoystick(isEnabled: Boolean) {
        val map = this.map.get()
        if (map == null) {
            Plog.v("MapView is null. Cant change joystick state!")
            return
        }

        // Retry once the map view is attached to a window
        if (!map.isAttachedToWindow) {
            map.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    enablePinJoystick(isEnabled)
                    map.removeOnAttachStateChangeListener(this)
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
            return
        }
        // Assumes the canvas parent is a ViewGroup, and the layout params assume a
        // CoordinatorLayout, since gravity and anchor are set through them.
        val parentView = (map.parent as ViewGroup)

        if (isEnabled) {
            // Sets the joystick to trigger the PinControlView
            pinControlView = PinControlView(map.context).apply {
                val lp = CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // Moves up above the POI card while it is shown
                lp.dodgeInsetEdges = Gravity.BOTTOM
                layoutParams = lp
                setMapDataHandler(mapDataHandler)
                parentView.addView(this)
            }

            // Sets the button used to launch the BeaconSelectionFragment
            beaconSelector = Button(map.context).apply {
                id = View.generateViewId()
                text = "B"
                setOnClickListener {
                    BeaconSelectionFragment().show(
                        (map.context as FragmentActivity).supportFragmentManager,
                        BeaconSelectionFragment::class.simpleName
                    )
                }
                val lp = CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                lp.gravity = Gravity.BOTTOM or Gravity.END
                lp.dodgeInsetEdges = Gravity.BOTTOM
                // Both margins come from the same 10f conversion.
                lp.rightMargin = UnitUtil.convertDpToPixel(10f, map.context).toInt()
                lp.bottomMargin = UnitUtil.convertDpToPixel(10f, map.context).toInt()
                parentView.addView(this, lp)
            }

            /**
             * Sets the button used to launch the GeofenceSelectionFragment
             */
            geofenceSelector = Button(map.context).apply {
                text = "G"
                setOnClickListener {
                    GeofenceSelectionFragment().apply {
                        // Nothing opens before the map has a venue
                        venue = mapDataHandler.venue ?: return@setOnClickListener
                        show(
                            (map.context as FragmentActivity).supportFragmentManager,
                            GeofenceSelectionFragment::class.java.simpleName
                        )
                    }
                }
                val lp = CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

                lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                lp.rightMargin = UnitUtil.convertDpToPixel(10f, map.context).toInt()
                lp.bottomMargin = UnitUtil.convertDpToPixel(10f, map.context).toInt()
                // Anchors to the beacon button's id, above it.
                lp.anchorId = beaconSelector!!.id
                lp.anchorGravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                parentView.addView(this, lp)
            }
        } else {
            // Views are removed from the parent but the fields keep their references; enabling
            // again creates and adds new views.
            pinControlView?.let { parentView.removeView(it) }
            beaconSelector?.let { parentView.removeView(it) }
            geofenceSelector?.let { parentView.removeView(it) }
        }
    }
}
