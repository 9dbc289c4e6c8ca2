package com.brabevel

import android.content.Context
import android.os.PowerManager

object ScreenStateReader {

    /**
     * The platform's interactive state, which it ties to the screen being on.
     */
    @JvmStatic
    fun isScreenOn(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
}
