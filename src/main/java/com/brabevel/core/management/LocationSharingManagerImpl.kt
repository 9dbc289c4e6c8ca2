package com.brabevel.core.management

import com.brabevel.core.util.CppSharedPtr

/**
 * Holds only the native reference and adds no calls of its own.
 */
internal class LocationSharingManagerImpl(private val nativeRef: CppSharedPtr) : LocationSharingManager
