/*
 * Feeds fabricated beacon, GPS, sensor, geofence and calculated-location data into the location
 * supplier, sensor supplier and position manager. Each simulate method builds a Runnable, stores
 * it in a field and posts it to one shared executor. The Runnable then reposts itself with
 * postDelayed until its duration has passed. The nested task classes reach the simulator only
 * through a WeakReference, so they stop reposting once it is gone. stopAllTasks cancels everything
 * on the executor, while stopLocationSimulation cancels only the latest location task.
 */
package com.brabevel

import android.location.Location
import android.os.Process
import androidx.collection.ArrayMap
import com.brabevel.core.bluetooth.models.RawBeaconData
import com.brabevel.core.dataaccess.models.geofence.Geofence
import com.brabevel.core.management.ConfigurationManager
import com.brabevel.core.management.internal.PositionManagerImpl
import com.brabevel.core.management.models.MappedBeacon
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.internal.LocationDataSupplierImpl
import com.brabevel.core.positioning.model.CalculatedLocation
import com.brabevel.core.positioning.model.Location as PositioningLocation
import com.brabevel.core.sensor.SensorDataSupplierImpl
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit

class PositionSimulator(
    private val configurationManager: ConfigurationManager,
    val positionManager: PositionManagerImpl,
    val locationDataSupplierImpl: LocationDataSupplierImpl,
    val sensorDataSupplierImpl: SensorDataSupplierImpl
) {
    /**
     * Passed as the RSSI value of every simulated RawBeaconData.
     */
    val rssiAtOneMeter = -40
    private val simulatedLocation: Location
    private val accelerometerValues: FloatArray
    private val gravityValues: FloatArray
    private val gyroscopeValues: FloatArray
    private val rotationVector: FloatArray
    /**
     * One executor is shared by every loop. Its cancel and cancelAll methods are the only ways a
     * loop ends before its duration.
     */
    private val handler = BackgroundExecutor("AcmeDebug", Process.THREAD_PRIORITY_LOWEST)
    /**
     * Each of these fields holds only the latest runnable of its kind. A second simulate call
     * overwrites it, while the earlier loop keeps reposting until its own end.
     */
    private lateinit var beaconRunnable: Runnable
    private lateinit var gpsRunnable: Runnable
    private lateinit var sensorRunnable: Runnable
    private lateinit var locationRunnable: Runnable
    private lateinit var geofenceRunnable: Runnable

    fun cancelBeaconTask() {
        // Tasks stop rescheduling themselves once their duration has passed
    }

    fun cancelGpsTask() {
        // Tasks stop rescheduling themselves once their duration has passed
    }

    private fun cancelSensorTask() {
        // Tasks stop rescheduling themselves once their duration has passed
    }

    fun stopLocationSimulation() {
        // Cancels only the location loop; beacon, GPS, sensor and geofence loops go on.
        if (::locationRunnable.isInitialized) handler.cancel(locationRunnable)
    }

    fun stopAllTasks() {
        handler.cancelAll()
    }

    /**
     * Starts a 5-second GPS loop at the fixed location set in init, plus a 5-second sensor loop.
     */
    private fun startSimulations() {
        simulateGps(simulatedLocation)
        simulateSensor(5)
    }

    fun simulateBeacon(beacon: MappedBeacon, duration: Long = 5) {
        val globalConfiguration = configurationManager.globalConfiguration
        val sdkConfiguration = globalConfiguration.sdkConfiguration
        // A beacon whose UUID is missing from uuidList returns here before anything is posted, so
        // no beacon, GPS or sensor data is fed.
        if (!sdkConfiguration.uuidList.contains(beacon.uuid)) {
            Plog.e("SDK configuration does not have UUID: " + beacon.uuid + ". Cannot simulate!!!")
            return
        }
        cancelBeaconTask()
        startSimulations()
        val startDate = Date()
        val reference = WeakReference(this)
        beaconRunnable = object : Runnable {
            override fun run() {
                val beaconData = RawBeaconData(
                    beacon.major.toShort(), beacon.minor.toShort(), beacon.uuid,
                    rssiAtOneMeter, ArrayMap<String, String>(), System.currentTimeMillis()
                )
                Plog.d("simulating beacon data: " + beaconData.uuid + ", " + beaconData.major + ", " + beaconData.minor)
                // reference.get() is also null once the simulator itself has been collected, so
                // this error log covers that case too.
                if (reference.get()?.locationDataSupplierImpl == null) {
                    Plog.e("Location Data Supplier is null")
                } else {
                    reference.get()?.locationDataSupplierImpl?.feedBeaconData(beaconData)
                }
                // Elapsed time is truncated to whole seconds. With duration 5, a run at 4,950 ms
                // converts to 4 and reposts after 100 ms, while a run at 5,020 ms converts to 5
                // and stops.
                if (TimeUnit.SECONDS.convert(Date().time - startDate.time, TimeUnit.MILLISECONDS) < duration) {
                    reference.get()?.handler?.postDelayed(100, this)
                } else {
                    reference.get()?.cancelBeaconTask()
                }
            }
        }
        handler.post(beaconRunnable)
    }

    fun simulateGps(location: Location, duration: Long = 5) {
        val reference = WeakReference(this)
        // duration is in seconds and endTime is absolute. For example, 5 gives now + 5,000 ms.
        // GpsTask feeds before it checks the time, so one feed can still land just after endTime.
        val endTime = System.currentTimeMillis() + duration * 1000
        gpsRunnable = GpsTask(reference, location, endTime)
        handler.post(gpsRunnable)
    }

    fun simulateGeofence(geofence: Geofence, calculatedLocation: CalculatedLocation, duration: Long = 10, enter: Boolean = true) {
        val reference = WeakReference(this)
        val endTime = System.currentTimeMillis() + duration * 1000
        geofenceRunnable = GeofenceTask(geofence, reference, enter, calculatedLocation, endTime)
        handler.post(geofenceRunnable)
    }

    /**
     * A false enabled value stops nothing; it starts the GPS and sensor loops instead.
     */
    fun simulateLocation(location: PositioningLocation, duration: Long = 5, enabled: Boolean) {
        if (enabled) {
            val reference = WeakReference(this)
            val endTime = System.currentTimeMillis() + duration * 1000
            locationRunnable = LocationTask(location, reference, endTime)
            handler.post(locationRunnable)
        } else {
            startSimulations()
        }
    }

    private fun simulateSensor(duration: Long) {
        cancelSensorTask()
        val reference = WeakReference(this)
        val startDate = Date()
        // Every 100 ms, the same fixed arrays from init are fed to the sensor supplier.
        sensorRunnable = object : Runnable {
            override fun run() {
                reference.get()?.sensorDataSupplierImpl?.feedSensorData(
                    accelerometerValues,
                    gravityValues,
                    gyroscopeValues,
                    rotationVector
                )
                if (TimeUnit.SECONDS.convert(Date().time - startDate.time, TimeUnit.MILLISECONDS) < duration) {
                    reference.get()?.handler?.postDelayed(100, this)
                } else {
                    reference.get()?.cancelGpsTask()
                }
            }
        }
        handler.post(sensorRunnable)
    }

    class GpsTask(private val reference: WeakReference<PositionSimulator>, private val location: Location, private val endTime: Long) : Runnable {

        override fun run() {
            reference.get()?.locationDataSupplierImpl?.onLocationChanged(location)
            // The same Location object is fed on every run, about every 100 ms.
            if (System.currentTimeMillis() < endTime) {
                reference.get()?.handler?.postDelayed(100, this)
            }
        }
    }

    class GeofenceTask(
        private val geofence: Geofence,
        private val reference: WeakReference<PositionSimulator>,
        private val enter: Boolean,
        private val calculatedLocation: CalculatedLocation,
        private val endTime: Long
    ) : Runnable {

        /**
         * Reruns every 1,000 ms with the geofence id as a one-element list. The enter branch first
         * pushes calculatedLocation to positionManager and then passes 1. The other branch passes
         * 2 without a location.
         */
        override fun run() {
            val enterIds = ArrayList<String>()
            enterIds.add(geofence.id.toString())
            val simulator = reference.get()
            // A collected simulator ends the loop, because nothing is reposted.
            if (simulator != null) {
                if (enter) {
                    simulator.positionManager.onCalculatedLocation(calculatedLocation)
                    simulator.locationDataSupplierImpl.onGeofenceTransition(enterIds, 1)
                } else {
                    simulator.locationDataSupplierImpl.onGeofenceTransition(enterIds, 2)
                }

                if (System.currentTimeMillis() < endTime) {
                    simulator.handler.postDelayed(1000, this)
                }
            }
        }
    }

    class LocationTask(private val location: PositioningLocation, private val reference: WeakReference<PositionSimulator>, private val endTime: Long) : Runnable {

        override fun run() {
            // Builds a fresh INDOOR, ACTIVE CalculatedLocation from the same input on every run,
            // every 200 ms.
            val calculatedLocation = CalculatedLocation(location.x, location.y, location.latitude, location.longitude, location.venue,
                location.facility, location.level, CalculatedLocation.LocationType.INDOOR, CalculatedLocation.LocationState.ACTIVE)
            reference.get()?.positionManager?.onCalculatedLocation(calculatedLocation)

            if (System.currentTimeMillis() < endTime) {
                reference.get()?.handler?.postDelayed(200, this)
            } else {
                // Cancels whatever locationRunnable holds at this moment, which may be a later
                // task than this one.
                reference.get()?.stopLocationSimulation()
            }
        }
    }

    /**
     * Sets up a fixed GPS fix with accuracy 5 and constant sensor vectors: three components each
     * for the accelerometer, gravity and gyroscope, and four for the rotation vector.
     */
    init {
        simulatedLocation = Location("acme-simulator")
        simulatedLocation.latitude = 41.44785616779197
        simulatedLocation.longitude = -18.77212941644781
        simulatedLocation.altitude = 0.0
        simulatedLocation.accuracy = 5f

        accelerometerValues = floatArrayOf(0.00018333475f, -0.00016405364f, 0.0011869073f)
        gravityValues = floatArrayOf(-0.00085102953f, 0.0024128866f, -0.9999967f)
        gyroscopeValues = floatArrayOf(-0.0020973561f, 0.00015873322f, 0.00060465327f)
        rotationVector = floatArrayOf(0.9999992f, -0.0012064584f, -0.00042547475f, -3.344047e-05f)
    }
}
