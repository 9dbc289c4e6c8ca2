package com.brabevel.core.positioning.model

object PositioningTypes {

    /**
     * Point2D() uses this for both coordinates to mark the invalid point.
     */
    const val INVALID_POSITION = -999f

    const val INVALID_FACILITY = -1

    const val INVALID_LEVEL = Int.MIN_VALUE

    enum class PositioningServiceState {
        PositioningServiceUnknown,
        PositioningServiceOK,
        PositioningServiceNotAuthorised,
        PositioningServiceUnsupportedHardware,
        PositioningServiceNoBluetooth,
        PositioningServiceError
    }
}
