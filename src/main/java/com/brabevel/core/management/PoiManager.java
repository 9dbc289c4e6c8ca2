package com.brabevel.core.management;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.poi.models.PoiContainer;

public interface PoiManager {
    boolean hasContentForVenue(Venue venue);

    /**
     * Null when the venue has no POI with that identifier.
     */
    Poi getPoiByIdentifier(Venue venue, String identifier);

    /**
     * The implementation declares the result nullable, so a caller can receive null.
     */
    PoiContainer searchPois(Venue venue, String searchText);
}
