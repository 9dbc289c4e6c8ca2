package com.brabevel.core.map.widget.path

import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession

/**
 * Sealed, so a `when` over it can be exhaustive. Failure, abort and arrival carry no data.
 */
internal sealed class PathUpdate {
    class PathSessionStarted(val session: PathSession) : PathUpdate()
    class PathUpdated(val path: Path) : PathUpdate()
    object PathFailed : PathUpdate()
    object PathAborted : PathUpdate()
    object DestinationReached : PathUpdate()
}
