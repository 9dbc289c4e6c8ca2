package com.brabevel.core.management;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.Venue;

import java.util.List;

public interface DataManager extends Advertiser<DataManager.Listener> {

    /**
     * Returns nothing; progress and results arrive through the Listener callbacks.
     */
    void loadDataForVenue(Venue venue);

    interface Listener extends PTRListener {
        void onDataManagerStartDataManagementForVenue(Venue venue, boolean isOnline);

        void onDataManagerBeginProcessingDataForVenue(Venue venue, DataType dataType, boolean isOnline);

        /**
         * isSuccessful and messages report on the processing of this one data type.
         */
        void onDataManagerEndProcessingDataForVenue(Venue venue, DataType dataType, boolean isOnline, boolean isSuccessful, List<ErrorMessage> messages);

        void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility, Level level, DataType dataType, boolean isOnline);

        void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility, Level level, DataType dataType, boolean isOnline, boolean isSuccessful, List<ErrorMessage> messages);

        void onDataManagerCompleteAllForVenue(Venue venue, boolean isOnline, boolean isSuccessful, List<ErrorMessage> messages);

        void onDataManagerReadyForVenue(Venue venue);
    }
}
