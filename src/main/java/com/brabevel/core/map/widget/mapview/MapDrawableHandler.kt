package com.brabevel.core.map.widget.mapview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.brabevel.core.R
import com.brabevel.core.dataaccess.models.poi.Poi
import com.brabevel.core.map.ui.MapDrawable
import com.brabevel.core.map.ui.PoiView
import com.brabevel.core.map.ui.SimpleDrawable
import com.brabevel.core.map.widget.drawable.MapDrawableEventHandler
import com.brabevel.core.map.widget.drawable.MapDrawableViewSupplier
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.positioning.model.Location
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one view per drawable identifier on the canvas, and the user pin. Views are made and the
 * maps updated on the calling thread; the canvas is changed in posted tasks, in call order.
 */
internal class MapDrawableHandler(private val mapCanvas: PTRMapCanvas) {

    /**
     * Maps identifier to view. It is filled on the calling thread before the add is posted, so a
     * second add with the same identifier refreshes instead of making another view.
     */
    val mapDrawableMap: MutableMap<String, View> = ConcurrentHashMap()
    /**
     * Maps identifier to the latest drawable, for refreshAll and for rebuilding views.
     */
    private val mapDrawables: MutableMap<String, MapDrawable> = ConcurrentHashMap()
    private var mapDrawableViewSupplier: MapDrawableViewSupplier? = null
    private var mapDrawableEventHandler: MapDrawableEventHandler? = null

    val userPositionView: View = ImageView(mapCanvas.context).apply { setImageResource(R.drawable.ptr_user_pin) }

    /**
     * Read only when a PathView is created; an existing PathView keeps the location it started
     * with.
     */
    @Volatile
    private var userLocation: Location? = null

    /** A drawable whose identifier is already shown replaces it in the same view. */
    fun addMapDrawable(mapDrawable: MapDrawable) {
        mapDrawableMap[mapDrawable.identifier]?.let {
            mapDrawables[mapDrawable.identifier] = mapDrawable
            doRefreshMapDrawable(mapDrawable, it)
            return
        }
        val view = mapDrawableViewSupplier?.getView(mapDrawable, mapCanvas.context) ?: createView(mapDrawable)
        view.setOnClickListener { mapDrawableEventHandler?.onMapDrawableClicked(mapDrawable) }
        mapDrawables[mapDrawable.identifier] = mapDrawable
        mapDrawableMap[mapDrawable.identifier] = view
        mapCanvas.post {
            // Anchors of -0.5 centre the view on the point.
            mapCanvas.addMarker(view, mapDrawable.x.toDouble(), mapDrawable.y.toDouble(), -0.5f, -0.5f)
            // Set after addMarker, because layout params exist only then. The path view spans the
            // canvas width so it can draw across the map.
            if (view is PathView) view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    private fun createView(mapDrawable: MapDrawable): View = when (mapDrawable) {
        is Poi -> PoiView(mapCanvas.context, mapDrawable)
        is Path -> PathView(mapCanvas.context, userLocation, mapDrawable)
        is SimpleDrawable -> ImageView(mapCanvas.context).apply { setImageResource(R.drawable.ptr_destination_marker) }
        else -> ImageView(mapCanvas.context).apply { setImageResource(R.drawable.ptr_poi) }
    }

    fun doRefreshMapDrawable(mapDrawable: MapDrawable, view: View) {
        mapCanvas.post {
            if (view is PathView) view.path = mapDrawable as Path
            mapCanvas.moveMarker(view, mapDrawable.x.toDouble(), mapDrawable.y.toDouble())
            view.invalidate()
        }
    }

    fun refreshMapDrawable(mapDrawable: MapDrawable) {
        mapDrawableMap[mapDrawable.identifier]?.let {
            mapDrawables[mapDrawable.identifier] = mapDrawable
            doRefreshMapDrawable(mapDrawable, it)
        }
    }

    fun refreshAll() {
        for ((identifier, mapDrawable) in mapDrawables) {
            mapDrawableMap[identifier]?.let { doRefreshMapDrawable(mapDrawable, it) }
        }
    }

    fun highlightMapDrawable(mapDrawable: MapDrawable) = setHighlighted(mapDrawable, true)

    fun unhighlightMapDrawable(mapDrawable: MapDrawable) = setHighlighted(mapDrawable, false)

    private fun setHighlighted(mapDrawable: MapDrawable, highlighted: Boolean) {
        // Only PoiViews can be highlighted; other views are left as they are.
        val view = mapDrawableMap[mapDrawable.identifier] as? PoiView ?: return
        mapCanvas.post { view.isHighlighted = highlighted }
    }

    fun removeMapDrawable(mapDrawable: MapDrawable) = removeMapDrawableByIdentifier(mapDrawable.identifier)

    fun removeMapDrawableByIdentifier(identifier: String) {
        mapDrawables.remove(identifier)
        mapDrawableMap.remove(identifier)?.let { mapCanvas.post { mapCanvas.removeMarker(it) } }
    }

    fun removeAllDrawables() {
        // Copies the keys because each removal changes the map.
        for (identifier in mapDrawableMap.keys.toList()) removeMapDrawableByIdentifier(identifier)
    }

    fun setMapDrawableEventHandler(mapDrawableEventHandler: MapDrawableEventHandler?) {
        this.mapDrawableEventHandler = mapDrawableEventHandler
    }

    /** The views of the drawables shown are made again by the new supplier. */
    fun setMapDrawableViewSupplier(mapDrawableViewSupplier: MapDrawableViewSupplier) {
        this.mapDrawableViewSupplier = mapDrawableViewSupplier
        // Works on a copy because remove and add change mapDrawables. The removal is posted before
        // the add, so the old view leaves the canvas first.
        for (mapDrawable in mapDrawables.values.toList()) {
            removeMapDrawable(mapDrawable)
            addMapDrawable(mapDrawable)
        }
    }

    fun showUserPosition(calculatedLocation: Location) {
        userLocation = calculatedLocation
        mapCanvas.post {
            // No parent means never added or removed by hideUserPosition; the first show adds the
            // view.
            if (userPositionView.parent == null) {
                mapCanvas.addMarker(userPositionView, calculatedLocation.x.toDouble(), calculatedLocation.y.toDouble(), -0.5f, -0.5f)
            } else {
                mapCanvas.moveMarker(userPositionView, calculatedLocation.x.toDouble(), calculatedLocation.y.toDouble())
            }
        }
    }

    fun hideUserPosition() {
        mapCanvas.post { mapCanvas.removeMarker(userPositionView) }
    }

    /** A straight line over the whole map from the user's position to the path's last node. */
    private class PathView(context: Context, private val from: Location?, var path: Path) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLUE
            strokeWidth = 8f
        }

        override fun onDraw(canvas: Canvas) {
            val to = path.lastNode?.location ?: return
            from ?: return
            // Map coordinates 0 to 1 are scaled by the view size; x 0.25 on an 800 px wide view
            // draws at 200.
            canvas.drawLine(from.x * width, from.y * height, to.x * width, to.y * height, paint)
        }
    }
}
