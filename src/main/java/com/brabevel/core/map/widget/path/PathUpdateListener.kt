package com.brabevel.core.map.widget.path

internal interface PathUpdateListener {
    /**
     * pathId is the id of the PathSessionListenerImpl that sent the update.
     */
    fun onPathUpdated(pathUpdate: PathUpdate, pathId: String)
}
