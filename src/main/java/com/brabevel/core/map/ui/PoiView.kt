package com.brabevel.core.map.ui

import android.annotation.SuppressLint
import android.content.Context
import android.widget.ImageView
import com.brabevel.core.R
import com.brabevel.core.dataaccess.models.poi.Poi

/**
 * The marker of a POI on the map; a highlighted POI shows the selected marker.
 */
@SuppressLint("ViewConstructor")
class PoiView(context: Context, val poi: Poi) : ImageView(context) {

    var isHighlighted = false
        set(value) {
            field = value
            setImageResource(if (value) R.drawable.ptr_poi_selected else R.drawable.ptr_poi)
        }

    init {
        // Matches the initial isHighlighted of false, because the setter does not run for the
        // initial value.
        setImageResource(R.drawable.ptr_poi)
        contentDescription = poi.name
    }
}
