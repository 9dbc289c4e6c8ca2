package com.brabevel.core.management

import com.brabevel.core.dataaccess.models.poi.Poi
import com.brabevel.core.management.models.Venue
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.util.CppSharedPtr

/**
 * A stateless forwarder to native. Venues cross as their native pointers.
 */
internal class PoiManagerImpl(private val nativeRef: CppSharedPtr) : PoiManager {

    override fun hasContentForVenue(venue: Venue): Boolean = hasContentForVenue0(nativeRef, venue.cppSharedPtr)

    override fun getPoiByIdentifier(venue: Venue, identifier: String): Poi? =
        getPoiByIdentifier0(nativeRef, venue.cppSharedPtr, identifier)

    /**
     * Nullable here, so a Java caller of the interface can receive null.
     */
    override fun searchPois(venue: Venue, searchText: String): PoiContainer? =
        searchPois0(nativeRef, venue.cppSharedPtr, searchText)

    private external fun hasContentForVenue0(nativeRef: CppSharedPtr, venue: CppSharedPtr): Boolean

    private external fun getPoiByIdentifier0(nativeRef: CppSharedPtr, venue: CppSharedPtr, identifier: String): Poi?

    private external fun searchPois0(nativeRef: CppSharedPtr, venue: CppSharedPtr, searchText: String): PoiContainer?
}
