/*
 * Decides when a venue, facility or level selection has everything needed to draw its map (tiles,
 * POIs, graph and walls), asks the data manager to load the venue, and reports success, failure or
 * timeout to registered listeners. A check call resets any earlier check, sets the active flag and
 * queues doCheck on a background executor. doCheck registers a selection-bound data manager
 * listener, starts the load, and either reports success at once or schedules a single recheck
 * after the timeout. The stored listener reference, guarded by its own lock, works as a one-shot
 * token for the success and error paths: whichever removes it first reports, and later attempts
 * return silently.
 */
package com.brabevel.core.map.widget

import com.brabevel.BackgroundExecutor
import com.brabevel.GraphManager
import com.brabevel.WallAccessor
import com.brabevel.advertise
import com.brabevel.core.dataaccess.models.DataType
import com.brabevel.core.management.DataManager
import com.brabevel.core.management.MapManager
import com.brabevel.core.management.PoiManager
import com.brabevel.core.management.models.ErrorMessage
import com.brabevel.core.management.models.Facility
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.Venue
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.PTRAdvertiserImpl
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The timeout defaults to the companion's 10 seconds; being internal, the constructor can only be
 * called from within this module.
 */
class MapWidgetDataLoadHandler internal constructor(
    private val dataManager: DataManager,
    private val mapManager: MapManager,
    private val poiManager: PoiManager,
    private val graphManager: GraphManager,
    private val wallManager: WallAccessor,
    private val timeoutInSeconds: Long = DATA_LOAD_TIMEOUT_IN_SECONDS,
) : PTRAdvertiserImpl<MapWidgetDataLoadHandler.Listener>() {
    /**
     * Listener registered for the current check, or null when none is registered; every read and
     * write happens under dataManagerListenerLock.
     */
    private var dataManagerListener: DataManager.Listener? = null
    /**
     * Runs doCheck, the delayed recheck and every listener notification, so Listener callbacks
     * arrive on this executor's thread.
     */
    internal val executor = BackgroundExecutor(MapWidgetDataLoadHandler::class.java.toString())
    /**
     * Set true by each check() and cleared by reset(); compareAndSet there lets only one caller
     * tear down a given check.
     */
    private val isDataCheckActive: AtomicBoolean = AtomicBoolean(false)
    private val dataManagerListenerLock = Object()

    @Synchronized
    fun check(venue: Venue) {
        // Starting a new check always ends the previous one first, so at most one selection is
        // being watched; the three overloads differ only in how DataStateSelection is built.
        reset()
        isDataCheckActive.set(true)
        executor.execute { doCheck(DataStateSelection(venue)) }
    }

    @Synchronized
    fun check(facility: Facility) {
        reset()
        isDataCheckActive.set(true)
        executor.execute { doCheck(DataStateSelection(facility)) }
    }

    @Synchronized
    fun check(level: Level) {
        reset()
        isDataCheckActive.set(true)
        executor.execute { doCheck(DataStateSelection(level)) }
    }

    @Synchronized
    fun isDataCheckActive(): Boolean = isDataCheckActive.get()

    @Synchronized
    private fun reset() {
        // If data load was active, but is now getting cancelled, keep track of this,
        // so we can remove the dataManagerListener only when active
        if (isDataCheckActive.compareAndSet(true, false)) {
            executor.cancelAll()
            // The success and error paths remove and null the same reference under this lock, so
            // only one of them or this reset detaches it.
            synchronized(dataManagerListenerLock) {
                dataManagerListener?.let {
                    dataManager.removeListener(it)
                    dataManagerListener = null
                }
            }
        }
    }

    /**
     * Runs on the executor thread; check() has already set the active flag, so a reset() called
     * before then cancels this queued check.
     */
    private fun doCheck(selection: DataStateSelection) {
        // Registering before loadDataForVenue lets events raised by that load reach the listener.
        dataManager.addListener(getDataManagerListener(selection))
        dataManager.loadDataForVenue(selection.venue)
        // Data already on hand gives an immediate success without waiting for any event.
        var result = checkIsDataAvailableForSelection(selection)
        if (result) {
            advertiseDataLoadSuccess(selection)
        } else {
            // With the default timeout, 10 seconds becomes a 10000 ms delay; one recheck then
            // picks success or timeout, while listener events can still report earlier.
            executor.schedule(TimeUnit.SECONDS.toMillis(timeoutInSeconds)) {
                result = checkIsDataAvailableForSelection(selection)
                if (result) {
                    advertiseDataLoadSuccess(selection)
                } else {
                    advertiseDataLoadTimedOut(selection)
                }
            }
        }
    }

    /**
     * Builds a listener bound to this selection and, through also, stores it as the current
     * listener before doCheck registers it.
     */
    private fun getDataManagerListener(selection: DataStateSelection) =
        object : DataManager.Listener {
            override fun onDataManagerEndProcessingDataForVenue(
                venue: Venue,
                dataType: DataType,
                isOnline: Boolean,
                isSuccessful: Boolean,
                messages: MutableList<ErrorMessage>?,
            ) {
                Plog.v("Data Type updated for venue = |$venue|, DataType = $dataType, isSuccessful = $isSuccessful ")
                // Events for venues the selection does not match are logged and dropped.
                if (!selection.checkMatches(venue)) {
                    Plog.v(
                        "Processed data for venue does not match the selection. Selection = |${selection}|, " +
                            "Venue = |${venue}|. DataType = $dataType",
                    )
                    return
                }
                when (dataType) {
                    // Only these three types decide the outcome here; map tiles arrive through the
                    // map-update callback. One type finishing does not mean all four are present,
                    // hence the full recheck.
                    DataType.Poi, DataType.Graph, DataType.Walls -> {
                        if (isSuccessful) {
                            if (checkIsDataAvailableForSelection(selection)) {
                                advertiseDataLoadSuccess(selection)
                            }
                        } else {
                            // Offline failures are only logged, leaving a later online result, a
                            // success, or the timeout to settle the check.
                            if (isOnline) {
                                notifyDataManagementFailed(dataType, selection)
                            } else {
                                Plog.w(
                                    "Offline data management failed for data type $dataType, " +
                                        "selection = ${selection}. Won't trigger data management failed until " +
                                        "online data",
                                )
                            }
                        }
                    }
                    else -> {
                        Plog.v("DataType processed = $dataType, isSuccessful = $isSuccessful, isOnline = $isOnline")
                    }
                }
            }

            override fun onDataManagerEndProcessingMapUpdateForVenue(
                venue: Venue,
                facility: Facility,
                level: Level,
                type: DataType?,
                isOnline: Boolean,
                isSuccessful: Boolean,
                messages: MutableList<ErrorMessage>?,
            ) {
                // Map updates are filtered by level rather than venue; a failure is always
                // reported as DataType.Maps, whatever type the event carried.
                if (!selection.checkMatches(level)) {
                    Plog.v(
                        "Updated map for level does not match the selection. Selection = |${selection}|, " +
                            "Level = |${level}|",
                    )
                    return
                }
                if (isSuccessful) {
                    if (checkIsDataAvailableForSelection(selection)) {
                        advertiseDataLoadSuccess(selection)
                    }
                } else {
                    notifyDataManagementFailed(DataType.Maps, selection)
                }
            }

            // Ignore these events
            override fun onDataManagerReadyForVenue(venue: Venue) {}

            override fun onDataManagerStartDataManagementForVenue(
                venue: Venue,
                isOnline: Boolean,
            ) {}

            override fun onDataManagerBeginProcessingDataForVenue(
                venue: Venue,
                dataType: DataType?,
                isOnline: Boolean,
            ) {}

            override fun onDataManagerCompleteAllForVenue(
                venue: Venue,
                isOnline: Boolean,
                isSuccessful: Boolean,
                messages: MutableList<ErrorMessage>?,
            ) {}

            override fun onDataManagerBeginProcessingMapUpdateForVenue(
                venue: Venue,
                facility: Facility,
                level: Level,
                type: DataType?,
                isOnline: Boolean,
            ) {}
        }.also {
            // Publishing under the lock keeps this store ordered against removals made by reset()
            // or the reporting paths.
            synchronized(dataManagerListenerLock) {
                dataManagerListener = it
            }
        }

    private fun notifyDataManagementFailed(
        dataType: DataType,
        selection: DataStateSelection,
    ) {
        // If the listener is already gone because another path reported or a reset ran, the return
        // below skips the error report.
        Plog.e("Data Management failed for type = |${dataType}|")
        synchronized(dataManagerListenerLock) {
            // Removing the listener first stops further events from producing a second onError or
            // onSuccess for the same check: events already on their way find it gone.
            dataManagerListener?.let { dataManager.removeListener(it) } ?: return
            dataManagerListener = null
        }
        // reset() clears the active flag and cancels pending tasks, including the scheduled
        // timeout recheck; it runs first, as it would also cancel the posted callbacks.
        reset()
        // Listeners receive the selection, its effective level and a one-element list naming the
        // type that failed.
        advertise { executor.post { it.onError(selection, selection.getEffectiveLevel(), listOf(dataType)) } }
    }

    /**
     * Uses the same one-shot guard as the error path, so repeated successful events report only
     * once.
     */
    private fun advertiseDataLoadSuccess(selection: DataStateSelection) {
        Plog.i("All data types to display map is available.")
        synchronized(dataManagerListenerLock) {
            dataManagerListener?.let { dataManager.removeListener(it) } ?: return
            dataManagerListener = null
        }
        reset()

        advertise {
            executor.post {
                // Picks the explicit level, else the facility's first level, else the first level
                // of the venue's first facility; the chosen lists are expected to be non-empty.
                if (selection.level != null) {
                    it.onSuccess(selection.level)
                } else if (selection.facility != null) {
                    it.onSuccess(selection.facility.levels[0])
                } else {
                    it.onSuccess(selection.venue.facilities.first().levels.first())
                }
            }
        }
    }

    /**
     * Unlike the success and error paths, this leaves the listener registered and the active flag
     * set, so a later matching event can still produce onSuccess or onError.
     */
    private fun advertiseDataLoadTimedOut(selection: DataStateSelection) {
        Plog.w("Data load timed out. Still loading after $timeoutInSeconds seconds")

        advertise {
            executor.post {
                // Always reports the venue's first facility's first level, even when the selection
                // named a specific facility or level.
                it.onTimeOut(selection.venue.facilities[0].levels[0])
            }
        }
    }

    /**
     * The && chain stops at the first missing type, so later managers are neither queried nor
     * logged on that pass.
     */
    private fun checkIsDataAvailableForSelection(selection: DataStateSelection): Boolean {
        // Availability is checked in this particular order
        return checkHasMapData(selection) &&
            checkHasPoiData(selection) &&
            checkHasGraphData(selection) &&
            checkHasWallData(selection)
    }

    /**
     * For example, a facility with no level checks tiles for levels.first() of that facility; with
     * no facility at all, the whole venue is checked through hasContentForVenue.
     */
    private fun checkHasMapData(selection: DataStateSelection): Boolean {
        val isMapAvailable =
            selection.facility?.let {
                // The let receivers are unused; the branches read selection.level and
                // selection.facility directly after the null checks.
                selection.level?.let {
                    // A specific level
                    mapManager.hasTiles(selection.facility.internalIdentifier, selection.level.index)
                } ?: run {
                    // No level selected: the facility's first level
                    mapManager.hasTiles(selection.facility.internalIdentifier, selection.facility.levels.first().index)
                }
            } ?: run {
                // No facility selected: the whole venue
                mapManager.hasContentForVenue(selection.venue, true)
            }
        Plog.v("Map availability for selection |${selection}| is $isMapAvailable")
        return isMapAvailable
    }

    /**
     * POI, graph and wall checks are venue-wide, whatever facility or level was selected.
     */
    private fun checkHasPoiData(selection: DataStateSelection): Boolean {
        val isPoiAvailable =
            poiManager.hasContentForVenue(selection.venue)
        Plog.v("Poi availability for selection |${selection}| is $isPoiAvailable")
        return isPoiAvailable
    }

    private fun checkHasGraphData(selection: DataStateSelection): Boolean {
        val isGraphAvailable = graphManager.hasDataForVenue(selection.venue)
        Plog.v("Graph availability for selection |${selection}| is $isGraphAvailable")
        return isGraphAvailable
    }

    private fun checkHasWallData(selection: DataStateSelection): Boolean {
        val isWallDataAvailable = wallManager.hasDataForVenue(selection.venue)
        Plog.v("Wall availability for selection |${selection}| is $isWallDataAvailable")
        return isWallDataAvailable
    }

    /**
     * Callbacks are posted on the handler's executor; onError and onSuccess follow a reset, while
     * onTimeOut does not.
     */
    interface Listener {
        /**
         * Indicates that venue data could not be processed.
         *
         * @param failedDataTypes data types that have failed
         */
        fun onError(
            selection: DataStateSelection,
            level: Level?,
            failedDataTypes: List<DataType?>,
        )

        /**
         * Indicates that all data needed to display the map is available.
         *
         * @param level selected level, or the first level of the selected facility or venue
         */
        fun onSuccess(level: Level?)

        /**
         * Invoked when [timeoutInSeconds] seconds have passed and the data is still not available.
         *
         * @param level first level of the venue's first facility
         */
        fun onTimeOut(level: Level?)
    }

    companion object {
        /**
         * Default used when no timeout is passed to the constructor.
         */
        private const val DATA_LOAD_TIMEOUT_IN_SECONDS = 10L
    }
}
