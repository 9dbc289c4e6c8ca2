package com.brabevel.core.map.widget.mapview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.widget.maptrackingmode.MapTrackingMode
import com.brabevel.core.positioning.model.CalculatedLocation
import com.qozix.tileview.TileView
import com.qozix.tileview.graphics.BitmapProvider
import com.qozix.tileview.tiles.Tile

/**
 * The map: the level image and tiles of MapManager, with markers at map coordinates, which run from
 * 0 to 1 across the map. The custom members may be called from any thread; view work is posted.
 */
class PTRMapCanvas @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TileView(context, attrs) {

    @Volatile
    var mapMode: MapTrackingMode = MapTrackingMode.NO_TRACKING

    var onSingleTapListener: ((MotionEvent) -> Unit)? = null

    var onPanListener: (() -> Unit)? = null

    init {
        // Bounds of 0 to 1, so markers and scrolls use the same coordinates as locations.
        defineBounds(0.0, 0.0, 1.0, 1.0)
        setBitmapProvider(LevelImageTileProvider())
    }

    override fun onSingleTap(event: MotionEvent): Boolean {
        onSingleTapListener?.invoke(event)
        // Returns true, so the tap counts as handled even with no listener.
        return true
    }

    override fun onPan() {
        onPanListener?.invoke()
    }

    /** Scrolls to x/y, centring it when [center] is set, else putting it at the top left. */
    fun scrollTo(x: Float, y: Float, center: Boolean, animate: Boolean) {
        post {
            if (center) scrollToAndCenter(x.toDouble(), y.toDouble())
            else scrollTo((translateX(x.toDouble()) * scale).toInt(), (translateY(y.toDouble()) * scale).toInt())
        }
    }

    fun slideToAndCenterWithScale(x: Float, y: Float, scale: Float) {
        post { slideToAndCenterWithScale(x.toDouble(), y.toDouble(), scale) }
    }

    /** Inside the bounds of the map. */
    fun isLocationVisibleInMap(calculatedLocation: CalculatedLocation): Boolean =
        calculatedLocation.x in 0f..1f && calculatedLocation.y in 0f..1f

    /**
     * Tiles are cut from the level image: detail data is [facilityId, levelIndex, zoomLevel] with a
     * scale of zoomLevel / 1000 (MapDataHandler).
     */
    private class LevelImageTileProvider : BitmapProvider {
        /**
         * Caches one level image. Tiles of the same facility and level reuse it; another level
         * reloads it.
         */
        private var key: List<Int>? = null
        private var image: Bitmap? = null

        override fun getBitmap(tile: Tile, context: Context): Bitmap? {
            val data = tile.data as? List<*> ?: return null
            // Only the first two detail values pick the image; the zoom entry is not part of the
            // key.
            val key = listOf(data[0] as Int, data[1] as Int)
            if (key != this.key) {
                this.key = key
                image = Pointr.getPointr()?.mapManager?.getMapImage(key[0], key[1])
            }
            val image = image ?: return null
            val scale = tile.detailLevel.scale
            // Maps the tile to image pixels. At scale 0.5 a 256 px tile in column 1 covers 512 to
            // 1024.
            val source = Rect((tile.column * tile.width / scale).toInt(), (tile.row * tile.height / scale).toInt(),
                ((tile.column + 1) * tile.width / scale).toInt(), ((tile.row + 1) * tile.height / scale).toInt())
            // Tiles wholly off the image return null; tiles on the edge are clipped to it.
            if (!source.intersect(0, 0, image.width, image.height) || source.isEmpty) return null
            val part = Bitmap.createBitmap(image, source.left, source.top, source.width(), source.height())
            // Scaled back to tile size, never below 1 px each way.
            return Bitmap.createScaledBitmap(part, (source.width() * scale).toInt().coerceAtLeast(1),
                (source.height() * scale).toInt().coerceAtLeast(1), true)
        }
    }
}
