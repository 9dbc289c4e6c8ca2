package com.brabevel.core.util

import com.brabevel.core.configuration.Configuration
import com.brabevel.core.configuration.FacilityConfiguration
import com.brabevel.core.dataaccess.models.geofence.LatLon
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Facility
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.PositioningTypes

/**
 * Converts between the facility's local x,y plane and geographic latitude/longitude, using three
 * corner points (top-left, top-right, bottom-left) that fix the plane's origin and both axes. All
 * conversion math runs in native code.
 */
object GeometryUtils {

    init {
        // Must run before either external function is first called, or the JNI lookup fails with
        // UnsatisfiedLinkError; the object initializer guarantees this ordering.
        System.loadLibrary("multiplatform")
    }


    /**
     * Gets latitude-longitude position calculated from Pointr x,y coordinates.
     *
     * @param pointrCoordinates coordinates of the local Cartesian map in Pointr template
     * @param facility which facility model existent in the application configuration is going to be used to make this calculation
     *
     * @return [LatLon] object of current geographical position on Earth. If the calculation cannot be made
     * the position which is returned will be invalid. You can check the value of a coordinate by calling .isValid() on them.
     * In this case, you most likely supplied an invalid [Facility] object. See [getLatLngPositionFromPointrCoordinatesWithBoundaries] for a calculation
     * which is not dependent on a defined configuration.
     */
    fun getLatLngPositionFromPointrCoordinatesForFacility(pointrCoordinates: Point2D, facility: Facility): LatLon {
        // The corners come from the running instance's configuration, so a missing or OFF instance
        // cannot supply them and the call returns an invalid position instead of throwing.
        if ((Pointr.getPointr() == null) || (Pointr.getPointr()!!.state == Pointr.State.OFF)) {
            Plog.w("Please start Pointr to use this method.")
            return LatLon(PositioningTypes.INVALID_POSITION.toDouble(), PositioningTypes.INVALID_POSITION.toDouble())
        }

        // The configuration is looked up by the facility's internal identifier; a null manager,
        // configuration or facility configuration all fall through to the invalid result below.
        val config = Pointr.getPointr()!!.configurationManager?.getConfiguration(facility.internalIdentifier)
        return config?.facilityConfiguration?.let { facilityModel ->
            getLatLngPositionFromPointrCoordinatesWithBoundaries(
                pointrCoordinates,
                LatLon(facilityModel.latitudeTopLeft, facilityModel.longitudeTopLeft),
                LatLon(facilityModel.latitudeTopRight, facilityModel.longitudeTopRight),
                LatLon(facilityModel.latitudeBottomLeft, facilityModel.longitudeBottomLeft)
            )
        }
            ?: run {
                // Reached whenever the corner data is unavailable, so callers always get a LatLon,
                // never null; it is marked invalid with INVALID_POSITION in both fields.
                Plog.w("Cannot access configuration for necessary facility items, e.g. latitude and longitude of facility corners. If you want to do this calculation without this dependancy, use; \ngetLatLngPositionFromPointrCoordinatesWithBoundaries(\n" +
                        "            pointrCoordinates: Point2D,\n" +
                        "            topLeft: LatLng,\n" +
                        "            topRight: LatLng,\n" +
                        "            bottomLeft: LatLng\n" +
                        "        ) ")
                LatLon(PositioningTypes.INVALID_POSITION.toDouble(), PositioningTypes.INVALID_POSITION.toDouble())
            }
    }

    /**
     * Gets latitude-longitude position calculated from Pointr x,y coordinates.
     *
     * @param pointrCoordinates coordinates of the local Cartesian map in Pointr template
     * @param topLeft [LatLon] which identifies the top left corner of the intended location
     * @param topRight [LatLon] which identifies the top right corner of the intended location
     * @param bottomLeft [LatLon] which identifies the bottom left corner of the intended location
     *
     * @return [LatLon] object of current geographical position on Earth. If the calculation cannot be made
     * the position which is returned will be invalid. You can check the value of a coordinate by calling .isValid() on them.
     * In this case, there is most likely some issue with the supplied arguments.
     */
    fun getLatLngPositionFromPointrCoordinatesWithBoundaries(
        pointrCoordinates: Point2D,
        topLeft: LatLon,
        topRight: LatLon,
        bottomLeft: LatLon
    ): LatLon {
        // This variant needs no running instance or configuration, only the three corners supplied
        // by the caller, so it skips the state check the facility-based methods make.
        val calculatedLatLng = getLatLngFromPointr2DCoordinates0(
            pointrCoordinates.x.toDouble(),
            pointrCoordinates.y.toDouble(),
            topLeft,
            topRight,
            bottomLeft
        )
        // A native result that fails isValid() is replaced by a fresh INVALID_POSITION pair, so
        // callers see one uniform invalid value.
        return if (calculatedLatLng.isValid()) calculatedLatLng else {
            Plog.w("There is something wrong with the data. Could not calculate valid (latitude,longitude) from given x, y (${pointrCoordinates.x}, ${pointrCoordinates.y})")
            LatLon(PositioningTypes.INVALID_POSITION.toDouble(), PositioningTypes.INVALID_POSITION.toDouble())
        }
    }

    /**
     * Gets Pointr x,y coordinates calculated from latitude - longitude position on Earth.
     *
     * @param currentLatLng [LatLon] object of current geographical position on Earth
     * @param facility which facility model existent in the application configuration is going to be used to make this calculation
     *
     * @return [Point2D] object of Pointr x,y coordinates on the local Cartesian map of the template. If the calculation cannot be made
     * the position which is returned will be invalid. You can check the value of a coordinate by calling .isValid() on them.
     * In this case, you most likely supplied an invalid [Facility] object. See [getPointrCoordinatesFromLatLngPositionWithBoundaries] for a calculation
     * which is not dependent on a defined configuration.
     */
    fun getPointrCoordinatesFromLatLngForFacility(currentLatLng: LatLon, facility: Facility): Point2D {
        // Same guard as the latitude/longitude direction: without a running instance the
        // configured corners are not reachable.
        if ((Pointr.getPointr() == null) || (Pointr.getPointr()!!.state == Pointr.State.OFF)) {
            Plog.w("Please start Pointr to use this method.")
            return Point2D(PositioningTypes.INVALID_POSITION, PositioningTypes.INVALID_POSITION)
        }

        val config = Pointr.getPointr()!!.configurationManager?.getConfiguration(facility.internalIdentifier)
        // The returns inside this lambda exit the whole function, because let is inline; the run
        // block below only runs when the configuration chain yields null.
        config?.facilityConfiguration?.let { facilityModel ->
            val calculatedXY = getPointr2DCoordinatesFromLatLng0(
                currentLatLng,
                LatLon(facilityModel.latitudeTopLeft, facilityModel.longitudeTopLeft),
                LatLon(facilityModel.latitudeTopRight, facilityModel.longitudeTopRight),
                LatLon(facilityModel.latitudeBottomLeft, facilityModel.longitudeBottomLeft)
            )
            return if (calculatedXY.isValid()) calculatedXY else {
                Plog.w("There is something wrong with the data. Could not calculate valid (x,y) from given latitude, longitude (${currentLatLng.latitude}, ${currentLatLng.longitude})")
                // The failure value here is the default Point2D(), unlike the early return above,
                // which builds one explicitly from INVALID_POSITION.
                Point2D()
            }
        }
            ?: run {
                Plog.w("Cannot access configuration for necessary facility items, e.g. latitude and longitude of facility corners. If you want to do this calculation without this dependancy, use; \n" +
                        "getPointrCoordinatesFromLatLngPositionWithBoundaries(\n" +
                        "            currentLatLng: LatLng,\n" +
                        "            topLeft: LatLng,\n" +
                        "            topRight: LatLng,\n" +
                        "            bottomLeft: LatLng\n" +
                        "        ) ")
                return Point2D()
            }
    }

    /**
     * Gets Pointr x,y coordinates calculated from latitude - longitude position on Earth.
     *
     * @param currentLatLng [LatLon] object of current geographical position on Earth
     * @param topLeft [LatLon] which identifies the top left corner of the intended location
     * @param topRight [LatLon] which identifies the top right corner of the intended location
     * @param bottomLeft [LatLon] which identifies the bottom left corner of the intended location
     *
     * @return [Point2D] object of Pointr x,y coordinates on the local Cartesian map of the template. If the calculation cannot be made
     * the position which is returned will be invalid. You can check the value of a coordinate by calling .isValid() on them.
     * In this case, there is most likely some issue with the supplied arguments.
     */
    fun getPointrCoordinatesFromLatLngPositionWithBoundaries(
        currentLatLng: LatLon,
        topLeft: LatLon,
        topRight: LatLon,
        bottomLeft: LatLon
    ): Point2D {
        // This variant still requires a running instance even though the corners are passed in,
        // unlike getLatLngPositionFromPointrCoordinatesWithBoundaries.
        if ((Pointr.getPointr() == null) || (Pointr.getPointr()!!.state == Pointr.State.OFF)) {
            Plog.w("Please start Pointr to use this method.")
            return Point2D()
        }

        val calculatedXY = getPointr2DCoordinatesFromLatLng0(
            currentLatLng,
            topLeft,
            topRight,
            bottomLeft
        )
        return if (calculatedXY.isValid()) calculatedXY else {
            Plog.w("There is something wrong with the data. Could not calculate valid (x,y) from given latitude, longitude (${currentLatLng.latitude}, ${currentLatLng.longitude})")
            Point2D()
        }
    }

    // JNI
    @JvmStatic
    private external fun getLatLngFromPointr2DCoordinates0(
        pointrX: Double,
        pointrY: Double,
        topLeft: LatLon,
        topRight: LatLon,
        bottomLeft: LatLon
    ): LatLon

    @JvmStatic
    private external fun getPointr2DCoordinatesFromLatLng0(
        currentLatLng: LatLon,
        topLeft: LatLon,
        topRight: LatLon,
        bottomLeft: LatLon
    ): Point2D

}
