package com.brabevel.core.pathfinding.model

import com.brabevel.core.map.ui.MapDrawable
import com.brabevel.core.positioning.model.Location
import com.brabevel.core.util.CppSharedPtr

/**
 * Wraps a native path. Every property is read from the native side on each access and is never
 * cached here.
 */
class Path(@JvmField val cppSharedPtr: CppSharedPtr) : MapDrawable {

    class Node(val location: Location)

    override var identifier = ""

    /** At the last node. */
    override val x: Float
        get() = lastNode?.location?.x ?: 0f

    /**
     * Like x, this is 0 when the path has no last node.
     */
    override val y: Float
        get() = lastNode?.location?.y ?: 0f

    val directions: List<String>
        get() = getDirections0(cppSharedPtr).toList()

    /**
     * Null when the native side returns no location. Each read builds a new Node.
     */
    val lastNode: Node?
        get() = getLastNodeLocation0(cppSharedPtr)?.let { Node(Location(it)) }

    private external fun getDirections0(cppSharedPtr: CppSharedPtr): Array<String>

    private external fun getLastNodeLocation0(cppSharedPtr: CppSharedPtr): CppSharedPtr?
}
