package com.brabevel.core.map.widget.mapview

import com.brabevel.core.pathfinding.session.PathSession

/** The screen that owns the route summary. */
interface ScreenPresenter {
    /**
     * Shows the route summary of the given session.
     */
    fun presentRouteSummaryView(pathSession: PathSession)
}
