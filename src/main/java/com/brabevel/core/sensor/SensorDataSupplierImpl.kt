package com.brabevel.core.sensor

import android.content.Context
import com.brabevel.core.util.CppSharedPtr

/**
 * Hands sensor samples to the native sensor data supplier.
 */
class SensorDataSupplierImpl(private val nativeRef: CppSharedPtr, context: Context) {

    /**
     * Lengths are not checked here. The four arrays reach the native supplier as given, in this
     * order.
     */
    fun feedSensorData(accelerometer: FloatArray, gravity: FloatArray, gyroscope: FloatArray, rotationVector: FloatArray) {
        feedSensorData0(nativeRef, accelerometer, gravity, gyroscope, rotationVector)
    }

    private external fun feedSensorData0(nativeRef: CppSharedPtr, accelerometer: FloatArray, gravity: FloatArray,
                                         gyroscope: FloatArray, rotationVector: FloatArray)
}
