package com.brabevel.core.pathfinding

import com.brabevel.core.dataaccess.models.poi.Poi
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.positioning.model.Location
import com.brabevel.core.util.CppSharedPtr

/**
 * All routing work is done in native code through nativeRef.
 */
internal class PathManagerImpl(private val nativeRef: CppSharedPtr) : PathManager {

    override fun calculatePath(pois: List<Poi>): Path? = calculatePath0(nativeRef, pois)

    /**
     * The container is unwrapped to its POI list and sent to the same native call as the location
     * overload.
     */
    override fun startPathSession(poiContainer: PoiContainer): PathSession? =
        startPathSession0(nativeRef, poiContainer.poiList)

    override fun startPathSession(destinations: List<Location>): PathSession? = startPathSession0(nativeRef, destinations)

    /**
     * Implemented in native code. A null result means no path was found.
     */
    private external fun calculatePath0(nativeRef: CppSharedPtr, pois: List<Poi>): Path?

    private external fun startPathSession0(nativeRef: CppSharedPtr, destinations: List<Location>): PathSession?
}
