package com.brabevel.core.pathfinding;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.pathfinding.model.Path;
import com.brabevel.core.pathfinding.session.PathSession;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.model.Location;

import java.util.List;

/**
 * Each call returns null when no path is found.
 */
public interface PathManager {
    /**
     * Returns null when no path links the POIs.
     */
    Path calculatePath(List<Poi> pois);

    /**
     * Starts a session to the container's POIs.
     */
    PathSession startPathSession(PoiContainer poiContainer);

    PathSession startPathSession(List<Location> destinations);
}
