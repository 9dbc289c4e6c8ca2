package com.brabevel.core.augmentedreality

import com.brabevel.core.util.CppSharedPtr

/**
 * Wraps a native shared pointer behind the ARController type.
 */
class ARControllerImpl(private val cppSharedPtr: CppSharedPtr) : ARController
