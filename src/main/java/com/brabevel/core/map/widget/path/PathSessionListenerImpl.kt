package com.brabevel.core.map.widget.path

import com.brabevel.BackgroundExecutor
import com.brabevel.core.pathfinding.model.Path
import com.brabevel.core.pathfinding.session.PathSession
import java.util.UUID

/**
 * Turns path session callbacks into [PathUpdate]s, delivered in order on the executor with this
 * listener's id as the path id.
 */
internal class PathSessionListenerImpl(private val listener: PathUpdateListener, private val executor: BackgroundExecutor) :
    PathSession.Listener {

    /**
     * Random for each listener, so updates from different listeners carry different path ids.
     */
    val id: String = UUID.randomUUID().toString()

    /**
     * Callbacks are handed to the executor in place of running on the caller's thread.
     */
    private fun deliver(pathUpdate: PathUpdate) = executor.execute { listener.onPathUpdated(pathUpdate, id) }

    override fun onPathSessionStarted(session: PathSession) = deliver(PathUpdate.PathSessionStarted(session))

    /**
     * Only the new path is passed on, not the session.
     */
    override fun onPathSessionUpdated(session: PathSession, path: Path) = deliver(PathUpdate.PathUpdated(path))

    override fun onPathSessionFailed(session: PathSession) = deliver(PathUpdate.PathFailed)

    override fun onPathSessionAborted(session: PathSession) = deliver(PathUpdate.PathAborted)

    override fun onPathSessionReachedDestination(session: PathSession) = deliver(PathUpdate.DestinationReached)
}
