package com.brabevel

import android.content.Context

/**
 * Its context is the one LocationProvider uses to reach the location service.
 */
class LocalStorageProvider(val context: Context)
