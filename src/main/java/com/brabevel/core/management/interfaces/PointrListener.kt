package com.brabevel.core.management.interfaces

import com.brabevel.core.management.Pointr

interface PointrListener {
    /**
     * Called with each new state of Pointr.
     */
    fun onStateUpdated(state: Pointr.State)
}
