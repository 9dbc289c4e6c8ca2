package com.brabevel.core.pathfinding.model

import com.brabevel.core.positioning.model.Location
import com.brabevel.core.util.CppSharedPtr

class Path(@JvmField val cppSharedPtr: CppSharedPtr) {

    class Node(val location: Location)

    var identifier = ""

    val directions: List<String>
        get() = getDirections0(cppSharedPtr).toList()

    val lastNode: Node?
        get() = getLastNodeLocation0(cppSharedPtr)?.let { Node(Location(it)) }

    private external fun getDirections0(cppSharedPtr: CppSharedPtr): Array<String>

    private external fun getLastNodeLocation0(cppSharedPtr: CppSharedPtr): CppSharedPtr?
}
