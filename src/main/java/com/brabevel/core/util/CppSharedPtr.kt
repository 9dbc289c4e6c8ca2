package com.brabevel.core.util

/**
 * Handle of a native object; the native side builds it from the number it maps to the object.
 */
data class CppSharedPtr(@JvmField val pointer: Long)
