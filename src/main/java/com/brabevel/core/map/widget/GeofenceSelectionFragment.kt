package com.brabevel.core.map.widget

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import com.brabevel.core.dataaccess.models.geofence.Geofence
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.Venue
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.Location

/**
 * Full-screen dialog listing the venue's geofences by facility; tapping one dismisses the dialog and
 * simulates entering it, at its centre on the facility's first level.
 */
class GeofenceSelectionFragment : DialogFragment() {

    /**
     * Must be set before the dialog is shown. It is not kept in the saved state.
     */
    lateinit var venue: Venue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A null geofence marks a facility header row
        val rows = mutableListOf<Pair<String, Pair<Facility, Geofence>?>>()
        // With no Pointr instance every facility yields no geofences, so the list says none were
        // found.
        val geofenceManager = Pointr.getPointr()?.geofenceManager
        venue.facilities.forEach { facility ->
            val geofences = geofenceManager?.getGeofences(facility).orEmpty()
            // A header appears only for facilities that have geofences.
            if (geofences.isNotEmpty()) rows.add("Facility: ${facility.title}" to null)
            geofences.forEach { rows.add(" • Geofence ${it.id}" to (facility to it)) }
        }
        if (rows.isEmpty()) rows.add("No geofences found" to null)
        return ListView(requireContext()).apply {
            setBackgroundColor(Color.WHITE)
            // Adapter items are in the same order as rows, so the clicked position indexes rows.
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, rows.map { it.first })
            setOnItemClickListener { _, _, position, _ ->
                dismiss()
                rows[position].second?.let { (facility, geofence) -> simulate(facility, geofence) }
            }
        }
    }

    private fun simulate(facility: Facility, geofence: Geofence) {
        // A facility with no levels simulates nothing.
        val level = facility.levels.firstOrNull() ?: return
        val centre = geofence.center
        val location = Location(centre, level)
        Pointr.getPointr()?.positionSimulator?.simulateGeofence(geofence, CalculatedLocation(location.x, location.y,
            centre.latitude, centre.longitude, venue, facility, level, CalculatedLocation.LocationType.INDOOR,
            CalculatedLocation.LocationState.ACTIVE))
    }
}
