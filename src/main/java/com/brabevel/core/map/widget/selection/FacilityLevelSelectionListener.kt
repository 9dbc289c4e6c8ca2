package com.brabevel.core.map.widget.selection

import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Venue

interface FacilityLevelSelectionListener {
    /**
     * Receives the venue, facility and level that are now selected.
     */
    fun onLevelSelectionChanged(venue: Venue, facility: Facility, level: Level)
}
