/*
 * Keeps a venue, facility and level selection in step with a view that has a facility picker and a
 * level picker. Choosing a venue fills the facility list. Choosing a facility fills the level list
 * and clears the level. Choosing a level sends the venue, facility and level together to
 * registered listeners. State changes run as tasks on one BackgroundExecutor, while label updates,
 * dialogs and dispatch go through its post method, and setSelection drives all three steps from a
 * single level.
 */
package com.brabevel.core.map.widget.selection

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.brabevel.AdvertiserDispatch
import com.brabevel.BackgroundExecutor
import com.brabevel.CollectionUtils
import com.brabevel.core.R
import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Venue
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.PTRAdvertiserImpl
import com.brabevel.core.venue.VenueFacilityManager

class FacilityLevelSelectionController(private val view: FacilityLevelSelectionView,
                                       private val venueFacilityManager: VenueFacilityManager) :
        PTRAdvertiserImpl<FacilityLevelSelectionListener>() {

    /**
     * Refilled in place by the venue step; the facility dialog lists these titles and maps the
     * clicked index back into this list.
     */
    private val facilities = mutableListOf<Facility>()
    /**
     * Refilled in place by the facility step and indexed the same way by the level dialog.
     */
    private val levels = mutableListOf<Level>()
    /**
     * Set from the manager's lookup rather than the argument, so it can be null even after a venue
     * was chosen, and level selection is then refused.
     */
    internal var currentVenue: Venue? = null
    internal var currentFacility: Facility? = null
    internal var currentLevel: Level? = null

    /**
     * Only the latest dialog is tracked; showSelectionDialog dismisses it before opening another.
     */
    var dialog: AlertDialog? = null

    private val executor = BackgroundExecutor(FacilityLevelSelectionController::class.java.toString())

    internal val venueSelectionListener: (Venue)->Unit = { venue ->
        executor.execute {
            if (currentVenue == venue) {
                Plog.v("Current venue is same with selected venue. Venue = $venue")
            } else {
                currentVenue = venueFacilityManager.getVenue(venue.internalIdentifier)

                val facilities = venue.facilities

                // Fall back to the manager's copy of the venue when the given one carries no facilities
                CollectionUtils.replaceContents(this.facilities,
                        if (facilities.isEmpty()) venueFacilityManager.getVenue(venue.internalIdentifier)?.facilities ?: facilities else facilities)
            }
        }
    }

    private val facilitySelectionListener: (Facility)->Unit = { facility ->
        executor.execute {
            if (currentFacility == facility) {
                Plog.v("Current facility is same with selected facility. Facility = $facility")
            } else {
                // As with venues, the stored facility comes from the manager and may be null; the
                // labels then stay as they are.
                currentFacility = venueFacilityManager.getFacility(facility.internalIdentifier)
                // With the level cleared, the level dialog opens with nothing checked, and any
                // level passes the same-level check for the new facility.
                currentLevel = null

                CollectionUtils.replaceContents(levels,
                        facility.levels.ifEmpty { venueFacilityManager.getFacility(facility.internalIdentifier)?.levels ?: facility.levels })

                val selectedFacility = currentFacility
                if (selectedFacility != null) executor.post {
                    view.setSelectedFacilityText(view.context.getString(R.string.selected_facility_display_template,
                            selectedFacility.displayableTitle))

                    // Choosing a new facility resets the level label to the prompt text, as
                    // currentLevel was cleared.
                    view.setSelectedLevelText(view.context.getString(R.string.level_selection_label_text))
                }
            }
        }
    }

    private val levelSelectionListener: (Level)->Unit = { level ->
        executor.execute {
            // A level is accepted only once a facility and a venue are stored; otherwise it is
            // logged and dropped without touching state.
            if (currentFacility == null) {
                Plog.e("Current facility can't be null when a level is selected. Unexpected flow!")
            } else if (currentVenue == null) {
                Plog.e("Current venue can't be null when a level is selected. Unexpected flow!")
            } else if (currentLevel == level) {
                Plog.v("Current level is same with selected level. Level = $level")
            } else {
                currentLevel = level
                // Copied into locals so the posted task uses these values even if the fields
                // change before it runs.
                val venue = currentVenue!!
                val facility = currentFacility!!
                executor.post {
                    view.setSelectedLevelText(view.context.getString(R.string.selected_level_display_template,
                                    level.displayableTitle))

                    // Listeners get the venue, facility and level as they were when the level was
                    // chosen.
                    AdvertiserDispatch.dispatch(this@FacilityLevelSelectionController,
                            {listener -> listener.onLevelSelectionChanged(venue, facility, level)})
                }
            }
        }
    }

    val listener: FacilityLevelSelectionView.Listener = object: FacilityLevelSelectionView.Listener {
        override fun onFacilitySelectClicked() {
            executor.post {
                // indexOf gives -1 when currentFacility is null or not in the list, so no item is
                // checked; with facilities [A, B] and B current, item 1 is checked.
                showSelectionDialog(R.string.facility_selection_label_text, facilities.map { it.displayableTitle },
                        facilities.indexOf(currentFacility),
                        {index -> facilitySelectionListener(facilities[index])})
            }
        }

        override fun onLevelSelectClicked() {
            executor.post {
                showSelectionDialog(R.string.level_selection_label_text, levels.map { it.displayableTitle },
                        levels.indexOf(currentLevel),
                        {index -> levelSelectionListener(levels[index])})
            }
        }
    }

    init {
        // Runs after the listener property above is initialised, since Kotlin runs initialisers
        // and init blocks in declaration order.
        view.addListener(listener)
    }

    fun hide() {
        view.visibility = View.GONE
    }

    fun show() {
        view.visibility = View.VISIBLE
    }

    /**
     * Does nothing unless the level links to a facility that in turn links to a venue.
     */
    fun setSelection(level: Level) {
        level.facility?.let { facility ->
            facility.venue?.let {
                // Order matters: the level step refuses a level until the two earlier steps have
                // set currentVenue and currentFacility.
                venueSelectionListener(it)
                facilitySelectionListener(facility)
                levelSelectionListener(level)
            }
        }
    }

    private fun showSelectionDialog(title: Int, items: List<String>, selectedItemIndex: Int,
                                   onSelection: (Int)->Unit) {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(view.context)
                .setTitle(title)
                .setSingleChoiceItems(items.toTypedArray(), selectedItemIndex,
                        DialogInterface.OnClickListener { dialogInterface, which ->
                            onSelection(which)
                            // The selection callback runs before the dialog closes; cancelling the
                            // dialog calls no callback.
                            dialogInterface.dismiss()
                        })
                .setCancelable(true)
                .show()
    }
}
