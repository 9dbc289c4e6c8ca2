package com.brabevel.core.management.internal

import com.brabevel.core.management.MaintenanceManager
import com.brabevel.core.util.CppSharedPtr

/**
 * Start and stop forward straight to the native object behind nativeRef.
 */
internal class MaintenanceManagerImpl(private val nativeRef: CppSharedPtr) : MaintenanceManager {

    override fun start() = start0(nativeRef)

    override fun stop() = stop0(nativeRef)

    private external fun start0(nativeRef: CppSharedPtr)

    private external fun stop0(nativeRef: CppSharedPtr)
}
