package com.brabevel.core.management;

import android.graphics.Bitmap;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Venue;

/**
 * Map images are addressed by facility internal identifier and level index.
 */
public interface MapManager extends Advertiser<MapManager.Listener> {

    /**
     * Checks tiles only. The image from getMapImage can still be null for the same level.
     */
    boolean hasTiles(int facilityId, int levelIndex);

    boolean hasContentForVenue(Venue venue, boolean allFacilities);

    /**
     * Null when the level has no map image.
     */
    Bitmap getMapImage(int facilityId, int levelIndex);

    /**
     * Width at [0], height at [1].
     */
    int[] getMapWidthHeight(int facilityId, int levelIndex);

    /**
     * The same facility and level addressing as the other lookups here.
     */
    int[] getZoomLevels(int facilityId, int levelIndex);

    interface Listener extends PTRListener {
        /**
         * Identifies the changed level by venue, facility and level, together with the data type.
         */
        void onMapManagerChangedMap(Venue venue, Facility facility, Level level, DataType dataType, boolean isOnline);
    }
}
