package com.brabevel

import android.content.Context
import android.os.Build

object ApiLevelChecker {

    /**
     * The app's package name identifies the app to the core.
     */
    @JvmStatic
    fun getPlatformIdentifier(context: Context): String = context.packageName

    /**
     * O_MR1 is API level 27, so this is true on 27 and above.
     */
    @JvmStatic
    fun isAtLeastApi27(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
}
