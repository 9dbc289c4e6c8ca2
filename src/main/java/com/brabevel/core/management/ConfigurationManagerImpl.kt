package com.brabevel.core.management

import com.brabevel.NativeAdvertiser
import com.brabevel.core.configuration.Configuration
import com.brabevel.core.configuration.MutableConfiguration
import com.brabevel.core.util.CppSharedPtr

/**
 * Keeps no state of its own. Every call forwards to the native object behind nativeRef.
 */
internal class ConfigurationManagerImpl(nativeRef: CppSharedPtr) :
    NativeAdvertiser<ConfigurationManager.Listener>(nativeRef), ConfigurationManager {

    /**
     * Each listener gets its own native wrapper. The returned pointer is what removeListener0
     * later takes.
     */
    override fun createListenerWrapper(nativeRef: CppSharedPtr, listener: ConfigurationManager.Listener): CppSharedPtr =
        addListener0(nativeRef, listener)

    override fun getGlobalConfiguration(): Configuration = getGlobalConfiguration0(nativeRef)

    /**
     * Null passes straight through from native when the facility has no configuration.
     */
    override fun getConfiguration(facilityInternalIdentifier: Int): Configuration? =
        getConfiguration0(nativeRef, facilityInternalIdentifier)

    override fun updateRuntimeConfiguration(mutableConfiguration: MutableConfiguration) =
        updateRuntimeConfiguration0(nativeRef, mutableConfiguration)

    private external fun getGlobalConfiguration0(nativeRef: CppSharedPtr): Configuration

    private external fun getConfiguration0(nativeRef: CppSharedPtr, facilityInternalIdentifier: Int): Configuration?

    private external fun updateRuntimeConfiguration0(nativeRef: CppSharedPtr, mutableConfiguration: MutableConfiguration)

    private external fun addListener0(nativeRef: CppSharedPtr, listener: ConfigurationManager.Listener): CppSharedPtr

    external override fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
