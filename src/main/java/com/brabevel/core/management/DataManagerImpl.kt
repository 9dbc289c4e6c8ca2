package com.brabevel.core.management

import com.brabevel.NativeAdvertiser
import com.brabevel.core.management.models.Venue
import com.brabevel.core.util.CppSharedPtr

/**
 * Loading runs in the native core; progress reaches the listeners through their native wrappers.
 */
internal class DataManagerImpl(nativeRef: CppSharedPtr) :
    NativeAdvertiser<DataManager.Listener>(nativeRef), DataManager {

    /**
     * Each listener is wrapped natively; the wrapper pointer is needed later to remove it.
     */
    override fun createListenerWrapper(nativeRef: CppSharedPtr, listener: DataManager.Listener): CppSharedPtr =
        addListener0(nativeRef, listener)

    /**
     * The venue crosses as its native pointer, and the load runs in the native core.
     */
    override fun loadDataForVenue(venue: Venue) = loadDataForVenue0(nativeRef, venue.cppSharedPtr)

    private external fun loadDataForVenue0(nativeRef: CppSharedPtr, venue: CppSharedPtr)

    private external fun addListener0(nativeRef: CppSharedPtr, listener: DataManager.Listener): CppSharedPtr

    external override fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
