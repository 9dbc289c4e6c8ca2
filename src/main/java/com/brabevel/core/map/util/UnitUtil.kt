package com.brabevel.core.map.util

import android.content.Context

object UnitUtil {
    /**
     * px = dp × density. 120 dp at density 2 is 240 px.
     */
    @JvmStatic
    fun convertDpToPixel(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

    @JvmStatic
    fun convertPixelsToDp(px: Float, context: Context): Float = px / context.resources.displayMetrics.density
}
