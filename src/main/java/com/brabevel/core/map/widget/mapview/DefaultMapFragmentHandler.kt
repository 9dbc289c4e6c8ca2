/*
 * Routes map fragment callbacks to the view, path and presenter actions they trigger. Map taps
 * toggle overlay visibility depending on whether the current path session is Active. POI detail
 * events either dismiss the detail view or start navigation, and route header events show the
 * route summary or abort the session. When the route summary view is enabled, navigation
 * calculates the path on a background executor and posts the summary presentation back through
 * that same executor to the UI thread. Otherwise the session is started directly on the calling
 * thread and set on the fragment.
 */
package com.brabevel.core.map.widget.mapview

import android.view.MotionEvent

import com.brabevel.BackgroundExecutor
import com.brabevel.FallbackRunner
import com.brabevel.runOnUiThread
import com.brabevel.core.R
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.util.toast
import com.brabevel.core.map.widget.maptrackingmode.MapTrackingMode
import com.brabevel.core.map.widget.poi.PoiDetailViewEvent
import com.brabevel.core.map.widget.route.RouteHeaderView
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.pathfinding.PathManager
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import com.brabevel.core.pathfinding.session.PathSessionState
import com.brabevel.core.poi.models.PoiContainer

import java.lang.ref.WeakReference

open class DefaultMapFragmentHandler(screenPresenter: ScreenPresenter) : PTRMapFragmentListener {

    private val executor = BackgroundExecutor("${DefaultMapFragmentHandler::class.java}")

    /**
     * Resolved once at construction; if no Pointr instance exists then, this stays null and both
     * calculatePath and startPathSession yield null for the handler's lifetime.
     */
    private val pathManager: PathManager? = Pointr.getPointr()?.let { pointr ->
        return@let pointr.getPathManager()
    }

    /**
     * Held weakly so the handler does not keep the presenter alive; once it is collected,
     * presentRouteSummaryView calls silently do nothing.
     */
    private val screenPresenter = WeakReference<ScreenPresenter>(screenPresenter)

    /**
     * Chooses between the background summary flow and the direct session flow for NAVIGATE_TO_POI,
     * and gates route header clicks.
     */
    var isRouteSummaryViewEnabled = true

    override fun onMapSingleTapped(mapFragment: PTRMapFragment, event: MotionEvent) {
        handleMapSingleTap(mapFragment)
    }

    private fun handleMapSingleTap(mapFragment: PTRMapFragment) {
        val mapPathHandler = mapFragment.getMapPathHandler()
        val pathSessionState = mapPathHandler?.currentPathSession?.getState()

        // A missing path handler or session gives a null state, which counts as not Active, so the
        // tracking button and POI detail view toggle instead of the route header.
        if (pathSessionState != PathSessionState.Active) {
            mapFragment.getMapTrackingModeButton().toggleVisibility()
            mapFragment.getPoiDetailView().toggleVisibility()
        } else {
            mapFragment.getRouteHeaderView().toggleVisibility()
        }
    }

    override fun onMapChanged(mapFragment: PTRMapFragment, level: Level) {
        //do nothing at this point
    }

    override fun onMapTrackingModeChangedTo(mapFragment: PTRMapFragment, previousTrackingMode: MapTrackingMode, newTrackingMode: MapTrackingMode) {
        //do nothing at this point
    }

    override fun onPoiDetailViewEvent(mapFragment: PTRMapFragment, event: PoiDetailViewEvent, poiContainer: PoiContainer?) {
        when (event) {
            PoiDetailViewEvent.DISMISS -> {
                with(mapFragment) {
                    hidePoiDetailView()
                    // Only the first POI in the container is unhighlighted, even when the list
                    // holds several.
                    poiContainer?.poiList?.firstOrNull()?.let {
                        unhighlightMapDrawable(it)
                    }
                }
            }

            PoiDetailViewEvent.NAVIGATE_TO_POI -> {
                if (poiContainer == null) {
                    Plog.w("${PoiContainer::class.java} instance null on event : $event. Won't take any action")
                    return
                }

                if (isRouteSummaryViewEnabled) {
                    // Path is calculated in the background; the result is shown on the UI thread
                    executor.runInBackground(Runnable {
                        // The path is only checked for null here; the session is started from the
                        // container, not from this path object.
                        val path = calculatePath(poiContainer)
                        // success is null whenever the path or the session is null, which is the
                        // case the fallback below handles with a failure toast.
                        val success = path?.let {
                            startPathSession(poiContainer)?.let {
                                // In this branch the session goes to the presenter and is not set
                                // on the fragment.
                                executor.runOnUiThread(Runnable {
                                    screenPresenter.get()?.presentRouteSummaryView(it)
                                })
                            }
                        }
                        FallbackRunner.runIfNull(success) {
                            executor.runOnUiThread(Runnable {
                                mapFragment.toast(R.string.route_failed_path_calculation)
                            })
                        }
                    })
                } else {
                    // Runs synchronously on the caller's thread, and nothing is reported to the
                    // user when it yields null.
                    startPathSession(poiContainer)?.let {
                        mapFragment.setCurrentPathSession(it)
                    }
                }
            }

            else -> Plog.v("Not supported event. Event = $event")
        }
    }

    override fun onRouteHeaderViewEvent(mapFragment: PTRMapFragment, event: RouteHeaderView.Event, view: RouteHeaderView) {
        Plog.v("Event received from ${RouteHeaderView::class.java}. Event type = [$event]")

        when (event) {
            RouteHeaderView.Event.CLICK -> {
                if (isRouteSummaryViewEnabled) {
                    // Re-presents the session that is already running rather than calculating a
                    // new path.
                    mapFragment.getMapPathHandler()?.currentPathSession?.let {
                        screenPresenter.get()?.presentRouteSummaryView(it)
                    }
                } else {
                    Plog.v("Route summary view is disabled. TurnByTurnHeaderView Click event won't be processed")
                }
            }

            RouteHeaderView.Event.CANCEL -> {
                // Has no effect when there is no path handler or no current session.
                mapFragment.getMapPathHandler()?.currentPathSession?.abort()
            }

            else -> {
                Plog.v("Event received from RouteHeaderView. Even type = $event")
            }
        }
    }

    private fun calculatePath(poiContainer: PoiContainer): Path? {
        // An empty POI list returns null without consulting the path manager.
        val path = poiContainer.poiList.takeIf { it.isNotEmpty() }?.let { poiList ->
            return@let pathManager?.calculatePath(poiList)
        }

        return FallbackRunner.runIfNull(path) {
            Plog.w("Path could not be calculated")
        }
    }

    private fun startPathSession(poiContainer: PoiContainer): PathSession? {
        val pathSession = pathManager?.startPathSession(poiContainer)
        return FallbackRunner.runIfNull(pathSession) {
            Plog.w("Path session could not be started")
        }
    }

    internal fun cancelExecutor() {
        // Stops the executor that runs path calculation and posts the results back to the UI
        // thread.
        executor.cancel()
    }
}
