package com.brabevel.core.management.internal

import android.content.Context
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.management.GeofenceManager
import com.brabevel.core.util.CppSharedPtr

internal class GeofenceManagerImpl(
    private val nativeRef: CppSharedPtr,
    private val context: Context,
    private val configurationManager: ConfigurationManager
) : GeofenceManager
