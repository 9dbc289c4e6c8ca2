package com.brabevel.core.map.widget.drawable

import android.content.Context
import android.view.View
import com.brabevel.core.map.ui.MapDrawable

/** The view of a drawable; null keeps the default view. */
fun interface MapDrawableViewSupplier {
    /**
     * Called once per new identifier. A later drawable with the same identifier reuses the view.
     */
    fun getView(mapDrawable: MapDrawable, context: Context): View?
}
