package com.brabevel.core.management;

import com.brabevel.core.configuration.Configuration;
import com.brabevel.core.configuration.MutableConfiguration;
import com.brabevel.core.management.interfaces.Advertiser;

/**
 * Configurations can be global or per facility. Listeners hear of updates through
 * onConfigurationUpdate.
 */
public interface ConfigurationManager extends Advertiser<ConfigurationManager.Listener> {

    Configuration getGlobalConfiguration();

    /**
     * Null when there is no configuration for that facility.
     */
    Configuration getConfiguration(int facilityInternalIdentifier);

    void updateRuntimeConfiguration(MutableConfiguration mutableConfiguration);

    interface Listener extends PTRListener {
        /**
         * The callback carries no data, so listeners re-read what they need.
         */
        void onConfigurationUpdate();
    }
}
