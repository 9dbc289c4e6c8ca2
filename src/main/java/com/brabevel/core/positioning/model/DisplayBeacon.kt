package com.brabevel.core.positioning.model

import com.brabevel.core.util.CppSharedPtr

/**
 * Holds only the native handle and keeps no state on the Java side.
 */
class DisplayBeacon(@JvmField val cppSharedPtr: CppSharedPtr)
