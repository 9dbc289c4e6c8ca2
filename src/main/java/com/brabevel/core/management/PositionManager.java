/*
 * Defines the positioning contract: start and stop control the service, the getters return the
 * current and the last valid calculated location and the service state, and listeners registered
 * through the Advertiser base receive location, level, state, fading and lost callbacks.
 */
package com.brabevel.core.management;

import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.PositioningTypes;

import java.util.List;

public interface PositionManager
        extends Advertiser< PositionManager.Listener >
{
    void start();

    void stop();

    CalculatedLocation getCurrentCalculatedLocation();

    CalculatedLocation getLastValidCalculatedLocation();

    PositioningTypes.PositioningServiceState getState();

    interface Listener
            extends PTRListener
    {
        void onPositionManagerCalculatedLocation( CalculatedLocation location );

        void onPositionManagerDetectedPositionLevelChange( Level level );

        void onPositionManagerPositioningServiceStateChangedTo( PositioningTypes.PositioningServiceState state );

        void onPositionManagerPositionIsFading( );

        void onPositionManagerPositionIsLost( );
    }

    /**
     * Unlike Listener it does not extend PTRListener; it receives raw computed locations and the
     * beacons chosen for a calculation.
     */
    interface DebugListener {
        void onRawLocationCalculated(Location location);
        void onChosenBeacons(List<DisplayBeacon> chosenBeacons);
    }
}
