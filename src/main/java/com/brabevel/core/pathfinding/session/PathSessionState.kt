package com.brabevel.core.pathfinding.session

/**
 * Read from the native side by ordinal.
 */
enum class PathSessionState { Active, Inactive }
