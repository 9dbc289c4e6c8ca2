package com.brabevel.core.map.widget.poi

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.brabevel.core.R
import com.brabevel.core.poi.models.PoiContainer

/**
 * The POI card: the first POI's name and description, a button to navigate to it and one to dismiss
 * the card. Its events go to [listener] with the POIs shown.
 */
class PoiDetailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun interface Listener {
        fun onPoiDetailViewEvent(event: PoiDetailViewEvent, poiContainer: PoiContainer?)
    }

    var listener: Listener? = null

    /**
     * Assigned at once, before the post, so the buttons see the new container before its text
     * appears.
     */
    var poiContainer: PoiContainer? = null
        private set

    private val nameTextView = TextView(context)
    private val descriptionTextView = TextView(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        addView(nameTextView)
        addView(descriptionTextView)
        addView(Button(context).apply {
            setText(R.string.poi_detail_navigate)
            // The container is read at click time, so this is null if show was never called.
            setOnClickListener { listener?.onPoiDetailViewEvent(PoiDetailViewEvent.NAVIGATE_TO_POI, poiContainer) }
        })
        addView(Button(context).apply {
            setText(R.string.poi_detail_dismiss)
            setOnClickListener { listener?.onPoiDetailViewEvent(PoiDetailViewEvent.DISMISS, poiContainer) }
        })
        // Hidden until show.
        visibility = GONE
    }

    /** Fills the card from any thread and shows it. */
    fun show(poiContainer: PoiContainer) {
        this.poiContainer = poiContainer
        // Only the first POI is displayed. An empty list leaves both texts blank.
        val poi = poiContainer.poiList.firstOrNull()
        // Posted so that the view is changed on the UI thread.
        post {
            nameTextView.text = poi?.name
            descriptionTextView.text = poi?.description
            visibility = VISIBLE
        }
    }

    /** The card is hidden at once; there is no animation to run. */
    fun hide(animated: Boolean) {
        // Posted, so it runs after any show that was posted before it.
        post { visibility = GONE }
    }

    fun toggleVisibility() {
        // Never shows a card with no POI. Not posted, so it must be called on the UI thread.
        visibility = if (visibility == VISIBLE || poiContainer == null) GONE else VISIBLE
    }
}
