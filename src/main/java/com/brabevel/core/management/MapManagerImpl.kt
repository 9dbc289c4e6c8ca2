package com.brabevel.core.management

import android.graphics.Bitmap
import com.brabevel.NativeAdvertiser
import com.brabevel.core.management.models.Venue
import com.brabevel.core.util.CppSharedPtr

/**
 * Every call forwards to the native map manager through nativeRef. Venue arguments cross as their
 * native pointer.
 */
internal class MapManagerImpl(nativeRef: CppSharedPtr) :
    NativeAdvertiser<MapManager.Listener>(nativeRef), MapManager {

    /**
     * Each listener gets its own native wrapper, which removeListener0 later takes.
     */
    override fun createListenerWrapper(nativeRef: CppSharedPtr, listener: MapManager.Listener): CppSharedPtr =
        addListener0(nativeRef, listener)

    override fun hasTiles(facilityId: Int, levelIndex: Int): Boolean = hasTiles0(nativeRef, facilityId, levelIndex)

    override fun hasContentForVenue(venue: Venue, allFacilities: Boolean): Boolean =
        hasContentForVenue0(nativeRef, venue.cppSharedPtr, allFacilities)

    /**
     * Null passes straight through from native when the level has no map image.
     */
    override fun getMapImage(facilityId: Int, levelIndex: Int): Bitmap? = getMapImage0(nativeRef, facilityId, levelIndex)

    /**
     * The array is filled natively with width at index 0 and height at index 1.
     */
    override fun getMapWidthHeight(facilityId: Int, levelIndex: Int): IntArray =
        getMapWidthHeight0(nativeRef, facilityId, levelIndex)

    override fun getZoomLevels(facilityId: Int, levelIndex: Int): IntArray = getZoomLevels0(nativeRef, facilityId, levelIndex)

    private external fun hasTiles0(nativeRef: CppSharedPtr, facilityId: Int, levelIndex: Int): Boolean

    private external fun hasContentForVenue0(nativeRef: CppSharedPtr, venue: CppSharedPtr, allFacilities: Boolean): Boolean

    private external fun getMapImage0(nativeRef: CppSharedPtr, facilityId: Int, levelIndex: Int): Bitmap?

    private external fun getMapWidthHeight0(nativeRef: CppSharedPtr, facilityId: Int, levelIndex: Int): IntArray

    private external fun getZoomLevels0(nativeRef: CppSharedPtr, facilityId: Int, levelIndex: Int): IntArray

    private external fun addListener0(nativeRef: CppSharedPtr, listener: MapManager.Listener): CppSharedPtr

    external override fun removeListener0(nativeRef: CppSharedPtr, listenerWrapper: CppSharedPtr)
}
