/*
 * Keeps a map canvas showing the tiles of one selected level, and keeps the facility and venue of
 * that level as shared state. Every path runs on a BackgroundExecutor: set(), map-change callbacks
 * from MapManager and listener registration are queued with execute. updateMap builds the
 * background, size and detail levels off the canvas, then passes a block to post that applies them
 * to the canvas. That block is also where the level is committed and the facility-and-level
 * listeners are called. A level whose tiles are missing is kept as failedLevel so that a later
 * onMapManagerChangedMap call can finish the switch. start() must run before updates arrive, and
 * stop() ends both the executor and the MapManager registration.
 */
package com.brabevel.core.map.widget.mapview

import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import com.brabevel.BackgroundExecutor
import com.brabevel.FallbackRunner
import com.brabevel.core.dataaccess.models.DataType
import com.brabevel.core.management.MapManager
import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Venue
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.PositioningTypes
import com.brabevel.core.venue.VenueFacilityManager
import com.qozix.tileview.widgets.ZoomPanLayout
import java.lang.ref.WeakReference
import java.util.HashSet

internal class MapDataHandler(
    private val mapManager: MapManager,
    private val venueFacilityManager: VenueFacilityManager,
    mapCanvas: PTRMapCanvas,
    resources: Resources
) : MapManager.Listener {

    private val executor: BackgroundExecutor = BackgroundExecutor(MapDataHandler::class.java.toString())
    /**
     * Callbacks that get the committed level after each canvas update. They are added and removed
     * only through executor.execute.
     */
    private val mapFacilityAndLevelUpdatedSet = HashSet<(Level) -> Unit>()

    /**
     * Derived from level or failedLevel rather than set independently, so it names the facility of
     * the level being shown or requested.
     */
    var facility: Facility? = null

    /**
     * A requested level that is not committed yet, usually because its tiles were missing. Map
     * updates for it are still accepted.
     */
    private var failedLevel: Level? = null

    var level: Level? = null
        set(value) {
            // Assigning a level commits it, derives facility and venue from it, and drops any
            // pending failedLevel.
            field = value
            facility = value?.facility
            venue = facility?.venue
            failedLevel = null
        }

    private fun setFailedLevel(value: Level?) {
        // A null value only clears the pending level and leaves facility and venue on the current
        // level.
        if (value != null) {
            facility = value.facility
            venue = facility?.venue
        }
        failedLevel = value
    }

    var venue: Venue? = null

    // Weak references so that the canvas and resources are not kept alive by this handler
    private val mapCanvas: WeakReference<PTRMapCanvas> = WeakReference(mapCanvas)
    private val resources: WeakReference<Resources> = WeakReference(resources)

    fun start() {
        executor.execute {
            // Registration is queued on the executor, so callbacks cannot start before earlier
            // queued work.
            mapManager.addListener(this@MapDataHandler)
        }
    }

    fun stop() {
        // The executor is shut down before unregistering, so callbacks that arrive in between find
        // it shut down.
        executor.shutdown()
        mapManager.removeListener(this)
    }

    fun saveState(bundle: Bundle) {
        // A missing facility or level is written as the INVALID sentinel that restoreState checks
        // for.
        bundle.putInt(
            BUNDLE_FACILITY_ID,
            facility?.internalIdentifier ?: PositioningTypes.INVALID_FACILITY
        )
        bundle.putInt(BUNDLE_CURRENT_LEVEL, level?.index ?: PositioningTypes.INVALID_LEVEL)
    }

    fun restoreState(bundle: Bundle?) {
        if (bundle == null) {
            Plog.v("There is state to restore since persisted bundle is null")
            return
        }

        val facilityId = bundle.getInt(BUNDLE_FACILITY_ID, PositioningTypes.INVALID_FACILITY)
            .takeIf { it != PositioningTypes.INVALID_FACILITY }
        // restored is null when no valid facility id was saved.
        val restored = facilityId?.let { facilityInternalIdentifier ->
            val level = bundle.getInt(BUNDLE_CURRENT_LEVEL, PositioningTypes.INVALID_LEVEL)
            val facilityFromId = venueFacilityManager.getFacility(facilityInternalIdentifier)

            if (facilityFromId == null) {
                Plog.w("No facility found for facilityInternalIdentifier [$facilityInternalIdentifier]")
            } else if (facilityFromId.levels.isEmpty()) {
                Plog.w("Level list empty for facility [$facilityFromId]")
            } else {
                val selectedLevel = if (level != PositioningTypes.INVALID_LEVEL) {
                    // Fall back to the facility's first level when the saved level no longer exists
                    FallbackRunner.resolve(facilityFromId.levels.find { it.index == level }) {
                        facilityFromId.levels[0]
                    }
                } else {
                    Plog.v("Previous level was invalid. Falling back to first level for facility [$facilityInternalIdentifier]")
                    facilityFromId.levels[0]
                }

                set(selectedLevel)
            }
        }
        FallbackRunner.resolve(restored) {
            Plog.v("No facility to restore")
        }
    }

    fun addFacilityAndLevelUpdatedListener(listener: (Level) -> Unit) {
        executor.execute { mapFacilityAndLevelUpdatedSet.add(listener) }
    }

    fun removeFacilityAndLevelUpdatedListener(listener: (Level) -> Unit) {
        executor.execute { mapFacilityAndLevelUpdatedSet.remove(listener) }
    }

    /**
     * A request for the level already shown only drops a pending failedLevel and puts facility and
     * venue back on the shown level. Otherwise the level is kept as failedLevel until updateMap
     * finishes and the level setter clears it.
     */
    fun set(level: Level) {
        executor.execute {
            Plog.v("Selected level updated. Level = $level")

            // Reassigning the same level runs the setter again, which clears failedLevel and puts
            // facility and venue back on this level.
            if (this@MapDataHandler.level == level) {
                this@MapDataHandler.level = level
                return@execute
            }

            // Remember the requested level, so that a later map update for it can still be
            // applied when its tiles are not available yet.
            setFailedLevel(level)

            // setFailedLevel has already moved facility to the requested level's facility, so
            // updateMap looks up tiles for the new facility.
            updateMap(level)
        }
    }

    override fun onMapManagerChangedMap(venue: Venue, facility: Facility,
                                        level: Level, type: DataType,
                                        isOnline: Boolean) {
        executor.execute {
            Plog.v("Map updated for \n" +
                    " venue = ${venue.internalIdentifier}," +
                    " facility = ${facility.internalIdentifier}" +
                    " level = $level ")

            // Only apply the update if it targets the current venue and facility,
            // and either the current level or the level that failed to be set.
            if (venue.hasSameInternalIdentifier(this@MapDataHandler.venue) &&
                facility.hasSameInternalIdentifier(this@MapDataHandler.facility)
                && (this@MapDataHandler.level == level || failedLevel == level)) {
                updateMap(level)
            } else {
                Plog.d("ignoring map update. " +
                        "Current data is \n" +
                        "VenueId = ${this@MapDataHandler.venue}, facilityId = ${this@MapDataHandler.facility}, " +
                        "level = ${this@MapDataHandler.level} \n" +
                        "Updated data is \n" +
                        "VenueId = ${venue.internalIdentifier}, " +
                        "facilityId = ${facility.internalIdentifier}, " +
                        "level = $level"
                )
            }
        }
    }

    private fun updateMap(level: Level) {
        // With no facility, the INVALID_FACILITY id is passed on, and hasTiles decides whether
        // anything can be drawn.
        val facilityId =
            if (facility != null) facility!!.internalIdentifier
            else PositioningTypes.INVALID_FACILITY

        // Returning here leaves failedLevel set, and a later matching onMapManagerChangedMap call
        // retries.
        if (!mapManager.hasTiles(facilityId, level.index)) {
            Plog.i(
                "Content for current level [$level] and facility [$facilityId] is not available. " +
                        "Update will apply in onMapManagerChangedMap. \n"
            )
            return
        }

        Plog.v("Map will update for facility = $facilityId and level = $level")

        val resources: Resources? = this.resources.get()
        if (resources == null) {
            Plog.v("Resources reference is cleared, won't take any action")
            // NOTE: We don't exit here even if resources
            //  are null, the map is still reset below.
        }
        val bgMapImage = mapManager.getMapImage(facilityId, level.index)
        val bitmapDrawable = BitmapDrawable(resources, bgMapImage)

        // Read as width at index 0 and height at index 1 when the canvas is resized.
        val widthHeightPair = mapManager.getMapWidthHeight(facilityId, level.index)
        val availableZoomLevels = mapManager.getZoomLevels(facilityId, level.index)

        // Each zoom level becomes a scale key in thousandths, with a tile key of facility, level
        // index and zoom. For example, zoom 500 gives 0.5f mapped to [facilityId, level.index,
        // 500].
        val detailLevelMap = availableZoomLevels.associate { zoomLevel -> (zoomLevel.toFloat() / 1000f) to listOf(facilityId, level.index, zoomLevel) }

        executor.post {
            // If the canvas has been collected, nothing is applied, and level stays as it was with
            // failedLevel still pending.
            val mapCanvas = this@MapDataHandler.mapCanvas.get() ?: return@post
            mapCanvas.tileCanvasViewGroup?.background = bitmapDrawable
            // Old detail levels and tiles are cleared before the new size and detail levels are
            // added, so no tiles from the previous level remain.
            mapCanvas.detailLevelManager?.resetDetailLevels()
            mapCanvas.tileCanvasViewGroup?.clear()
            mapCanvas.setSize(widthHeightPair[0], widthHeightPair[1])
            mapCanvas.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT)

            for (details in detailLevelMap) {
                mapCanvas.addDetailLevel(
                    details.key,
                    details.value
                )
            }

            mapCanvas.tileCanvasViewGroup.updateTileSet(mapCanvas.detailLevelManager.currentDetailLevel)

            // The level is committed only after the canvas shows it, so listeners and later
            // requests see a level that is actually drawn.
            this@MapDataHandler.level = level

            for (fct in mapFacilityAndLevelUpdatedSet) {
                fct(this@MapDataHandler.level!!)
            }
        }
    }

    companion object {
        private const val BUNDLE_FACILITY_ID = "BUNDLE_FACILITY_ID"
        private const val BUNDLE_CURRENT_LEVEL = "BUNDLE_CURRENT_LEVEL"
    }
}
