package com.brabevel

import android.content.Context

/**
 * Handed to CycledLeScanner.create when Pointr creates its BLE scanner.
 */
class GeofenceEventHandler(context: Context)
