/*
 * Connects path-finding sessions to a map fragment: it keeps the current session, reacts to its
 * updates by drawing the path and a destination marker, switches the route UI on and off, and
 * clears it all when the session ends. State changes are queued with `execute` and view work with
 * `post` on one `BackgroundExecutor`. A new session requested while another runs is parked in
 * `updatedPathSession`, the old one is aborted, and the parked one is attached from
 * `handlePathFindingEnded` once the abort's end update arrives. `saveState` keeps only the
 * destination, and `restoreState` starts a fresh session toward it.
 */
package com.brabevel.core.map.widget.mapview

import android.os.Bundle
import com.brabevel.BackgroundExecutor
import com.brabevel.runOrElse
import com.brabevel.core.dataaccess.models.poi.Poi
import com.brabevel.core.management.PoiManager
import com.brabevel.core.map.ui.SimpleDrawable
import com.brabevel.core.map.widget.path.PathSessionListenerImpl
import com.brabevel.core.map.widget.path.PathUpdate
import com.brabevel.core.map.widget.path.PathUpdateListener
import com.brabevel.core.map.widget.util.internal.showMapViewComponents
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.PathManager
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.poi.models.PoiContainer
import com.brabevel.core.positioning.model.Location
import java.lang.ref.WeakReference

/**
 * The fragment is held only through a weak reference, so every view access below goes through
 * `get()` and is skipped when the fragment is gone.
 */
internal open class MapPathHandler(mapFragment: PTRMapFragment,
                                   private val pathManager: PathManager,
                                   private val poiManager: PoiManager) : PathUpdateListener {
    /**
     * Non-null from the moment a session's view start runs until `handlePathFindingEnded` clears
     * it; `hasActiveSession` reads it directly.
     */
    var currentPathSession: PathSession? = null
    private val mapViewFragment: WeakReference<PTRMapFragment> = WeakReference(mapFragment)
    private val executor = BackgroundExecutor(MapPathHandler::class.java.toString())
    /**
     * The same listener instance is added to and removed from every session, and its `id` serves
     * as the path identifier when a session is removed by hand.
     */
    private val pathSessionListener = PathSessionListenerImpl(this, executor)

    /**
     * Holds the session waiting for the aborted one to end; a second request before that end
     * overwrites it, so only the latest one is started.
     */
    private var updatedPathSession: PathSession? = null
    /**
     * Remembered so its map highlight can be removed when path finding ends.
     */
    private var destinationPoi: Poi? = null

    internal var isEnabled = true
        set(value) {
            field = value
            // Setting it back to true starts nothing; a new `setPathSession` call is needed.
            if (!field) {
                Plog.v("Stoping active path finding session since path finding is disabled")
                // Disabling ends the current session; a session waiting in updatedPathSession is
                // then dropped when the current one ends.
                removeCurrentPathSession()
            }
        }

    open fun setPathSession(pathSession: PathSession) {
        executor.execute {
            // Checked inside the queued task, so the flag's value when the task runs decides, not
            // its value at call time.
            if (!isEnabled) {
                Plog.v("PathFinding is disabled. Won't take any action")
                return@execute
            }

            // A running session is aborted first; the new one starts once the old one has ended.
            this.currentPathSession?.run {
                // The abort leads to a `PathAborted` update, whose end handling attaches the
                // parked session.
                abort()
                updatedPathSession = pathSession
            }.runOrElse {
                // Attaches the listener, marks the session current and records a POI destination.
                doSetPathSession(pathSession)
            }
        }
    }

    open fun removeCurrentPathSession() {
        executor.execute {
            currentPathSession?.removeListener(pathSessionListener)
            // Uses the listener id as the path id, so the path drawable is removed only if it was
            // stored under that id.
            handlePathFindingEnded(pathSessionListener.id)
            // Cleared at once rather than waiting for the posted end handling, which clears it
            // again.
            currentPathSession = null
        }
    }

    open fun hasActiveSession(): Boolean {
        return currentPathSession != null
    }

    //--------------------------------------------------
    // MARK: State handling
    // --------------------------------------------------

    open fun saveState(bundle: Bundle) {
        // Runs synchronously on the caller's thread. A POI is stored by identifier; any other
        // destination is stored as a parcelable and read back as a `Location`.
        currentPathSession?.run {
            when (destination) {
                is Poi -> bundle.putString(BUNDLE_DESTINATION_POI_IDENTIFIER, (destination as Poi).identifier)
                else -> bundle.putParcelable(BUNDLE_DESTINATION_LOCATION, destination)
            }
        }
    }

    open fun restoreState(bundle: Bundle?) {
        // Runs 300 ms later on the executor. With a null bundle both lookups return null and
        // nothing is restored.
        executor.executeDelayed(300) {
            val destinationPoiIdentifier = bundle?.getString(BUNDLE_DESTINATION_POI_IDENTIFIER)
            // The POI key takes priority; the location key is read only when no POI identifier was
            // saved.
            if (destinationPoiIdentifier == null) {
                val destinationLocation = bundle?.getParcelable<Location>(BUNDLE_DESTINATION_LOCATION)
                if (destinationLocation != null) {
                    pathManager.startPathSession(listOf(destinationLocation))?.run {
                        // `setPathSession` queues another task, so the session is attached in a
                        // later executor run.
                        setPathSession(this)
                    }
                }
            } else {
                // A saved POI can only be resolved while the fragment exists and has a current
                // venue; otherwise it is silently dropped.
                mapViewFragment.get()?.run {
                    val currentVenue = currentVenue
                    if (currentVenue != null) {
                        this@MapPathHandler.poiManager.getPoiByIdentifier(currentVenue, destinationPoiIdentifier)?.run {
                            this@MapPathHandler.pathManager.startPathSession(PoiContainer(this))?.run {
                                this@MapPathHandler.setPathSession(this)
                            }
                        }
                    }
                }
            }
        }
    }

    //--------------------------------------------------
    // MARK: Cancel
    // --------------------------------------------------

    open fun cancelExecutor() {
        executor.cancel()
    }

    //--------------------------------------------------
    // MARK: PathUpdateListener Implementation
    // --------------------------------------------------

    override fun onPathUpdated(pathUpdate: PathUpdate, pathId: String) {
        when (pathUpdate) {
            is PathUpdate.PathSessionStarted -> {
                // This sets `currentPathSession` on the thread that delivers the update, not
                // inside an executor task.
                updateViewOnPathSessionStart(pathUpdate.session)
            }

            is PathUpdate.PathUpdated -> {
                executor.post {
                    // Tagging the path with `pathId` lets `handlePathFindingEnded` remove it by
                    // the same id.
                    pathUpdate.path.identifier = pathId
                    mapViewFragment.get()?.mapDrawableHandler?.addMapDrawable(pathUpdate.path)

                    mapViewFragment.get()?.mapTrackingModeCoordinator?.updateMapRotationForPath(pathUpdate.path)
                    mapViewFragment.get()?.routeHeaderView?.updateNextDirection(pathUpdate.path.directions)

                    // A path with no last node is drawn without a destination marker.
                    val destination = pathUpdate.path.lastNode?.location ?: return@post

                    // Check if the path destination node's location matches the currently displayed level.
                    val fragment = mapViewFragment.get()
                    // For example, a destination on level 2 while level 1 is shown leaves the path
                    // drawn but adds no marker.
                    if (fragment != null && destination.level != fragment.currentLevel) {
                        Plog.v("Destination is not in currently displayed facility&level. Will draw once the displayed map data matches destination nodeCurrently displayed level = [${fragment.currentLevel},destination level = ${destination.level}")
                        return@post
                    }

                    val destinationMarkerDrawable = SimpleDrawable().apply {
                        // The same fixed key is removed in `handlePathFindingEnded`.
                        identifier = "destinationMarkerKey"
                        isRotatable = true
                    }

                    pathUpdate.path.lastNode?.run {
                        destinationMarkerDrawable.x = this.location.x
                        destinationMarkerDrawable.y = this.location.y

                        mapViewFragment.get()?.mapDrawableHandler?.addMapDrawable(destinationMarkerDrawable)
                    }
                }
            }

            is PathUpdate.PathFailed -> {
                // Failure and abort run end handling directly, while `DestinationReached` goes
                // through `post` first; the end handling posts its own work either way.
                handlePathFindingEnded(pathId)
            }

            is PathUpdate.PathAborted -> {
                handlePathFindingEnded(pathId)
            }

            is PathUpdate.DestinationReached -> {
                executor.post {
                    Plog.v("Destination Reached")
                    handlePathFindingEnded(pathId)
                }
            }

            else -> {
            }
        }

    }

    //--------------------------------------------------
    // MARK: Private methods
    // --------------------------------------------------

    private fun doSetPathSession(pathSession: PathSession) {
        // The listener is added before the session becomes current, so updates arriving early
        // still reach this handler.
        pathSession.addListener(pathSessionListener)
        updateViewOnPathSessionStart(pathSession)
        (pathSession.destination as? Poi)?.let { destinationPoi = it }
    }

    private fun updateViewOnPathSessionStart(pathSession: PathSession) {
        executor.post {
            mapViewFragment.get()?.mapTrackingModeHandler?.handlePathFindingStarted()
        }

        // Set outside the posted block, so `hasActiveSession` turns true before the view changes
        // run.
        currentPathSession = pathSession

        // A non-POI destination still gets the tracking-mode start above but keeps the current
        // panels.
        if (pathSession.destination !is Poi) {
            Plog.v("PathSession destination is not of type ${Poi::class.java}. Won't update view")
            return
        }

        executor.post {
            mapViewFragment.get()?.mapTrackingModeButton?.hide()
            mapViewFragment.get()?.poiDetailView?.hide(false)
            mapViewFragment.get()?.routeHeaderView?.show()
        }
    }

    private fun handlePathFindingEnded(pathId: String) {
        executor.post {
            mapViewFragment.get()?.mapDrawableHandler?.removeMapDrawableByIdentifier(pathId)
            mapViewFragment.get()?.mapDrawableHandler?.removeMapDrawableByIdentifier("destinationMarkerKey")
            // Removed here even though this class never adds a drawable with that key.
            mapViewFragment.get()?.mapDrawableHandler?.removeMapDrawableByIdentifier("portalDrawableKey")

            mapViewFragment.get()?.mapTrackingModeHandler?.handlePathFindingStopped()
            mapViewFragment.get()?.routeHeaderView?.hide()

            destinationPoi?.run {
                mapViewFragment.get()?.unhighlightMapDrawable(this)
            }

            mapViewFragment.get()?.run {
                showMapViewComponents(this)
            }

            // The listener is removed a second time here because failure, abort and arrival reach
            // this point without going through `removeCurrentPathSession`.
            currentPathSession?.removeListener(pathSessionListener)
            currentPathSession = null

            // Start the session that was waiting for the previous one to end, unless path finding
            // has been disabled since.
            updatedPathSession?.run {
                updatedPathSession = null
                if (isEnabled) doSetPathSession(this)
            }
        }
    }

    companion object {
        /**
         * Bundle keys shared by `saveState` and `restoreState`.
         */
        private const val BUNDLE_DESTINATION_POI_IDENTIFIER = "BUNDLE_DESTINATION_POI_IDENTIFIER"
        private const val BUNDLE_DESTINATION_LOCATION = "BUNDLE_DESTINATION_LOCATION"
    }
}
