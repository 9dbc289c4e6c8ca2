package com.philips.indoorpositioning.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.List;

/**
 Java bridge class that provides access to some platform specific functionality.
 */
class IPPlatform {
	
	/**
	 Preference tag in which the data is generally stored.
	 
	 ...to be read by IPPlatform.readPersistentData() and written by IPPlatform.writePersistentData().
     */
	private static final String PreferenceTag = "philips_ips";

	
	/**
	 Reads persistent data into a (byte-) buffer, returns non-zero if the buffer has successfully been filled.
	 
	 @param key
         Data identifier used for storing/retrieving the data.
	 @param buffer
	     Byte buffer object in which the data is returned.
	 @param bufferSize
         The capacity of the allocated buffer.

	 @return integer with a value of zero when the data failed to be returned, or not zero otherwise.
     */
	public static int readPersistentData(String key, ByteBuffer buffer, int bufferSize)
	{
		// check if data has been stored using the given key
		SharedPreferences prefs = context.getSharedPreferences(PreferenceTag, Context.MODE_PRIVATE);
		// A missing key reads as failure, not as an empty buffer.
		boolean stored = prefs.contains(key);
		
		// read the stored data if existing
		byte[] bytes = new byte[0];
		if (stored)
		{
			// read and possibly return the value from the specified key
			try {
				// A key holding a non-string value throws ClassCastException and is treated as
				// empty, which fails the size check.
				bytes = Base64.decode(prefs.getString(key,""), Base64.DEFAULT);
			}
			catch (ClassCastException ex) {}
		}
		// check that the number of bytes matches the buffer capacity
		boolean success = (stored && (bytes.length == bufferSize));
		// Data whose length differs from bufferSize leaves the buffer untouched and returns 0;
		// e.g. 10 stored bytes never fill a 12-byte buffer.
		if (success)
		{
			// rewind the buffer, to make reads and writes start from the beginning
			buffer.rewind();
			
			// store the bytes in the specified buffer
			buffer.put(bytes);
		}
		
		return (success ? 1 : 0);
	}
	
	/**
	 Stores persistent data from a (byte-) buffer.
	 
	 @param key
         Data identifier used for storing/retrieving the data.
     @param buffer
         Byte buffer object from which the data is taken.
     @param dataSize
         The size of the data to be stored (stored is the range from the start of the buffer to the buffer's "limit").

	 @return always zero.
     */
	public static int writePersistentData(String key, ByteBuffer buffer, int dataSize)
	{
		// get storage preferences referred to by PreferenceTag, and use the editor to store a value
		SharedPreferences prefs = context.getSharedPreferences(PreferenceTag, Context.MODE_PRIVATE);
		
		// rewind the buffer, to make reads and writes start from the beginning
		buffer.rewind();
		
		// get the relevant bytes from the buffer, and store them in an array
		int byte_count = buffer.remaining();
		// dataSize is not used; the stored length is the buffer's limit after the rewind.
		byte[] bytes   = new byte[byte_count];
		buffer.get(bytes, 0, byte_count);

		// convert the array to a string
		String datastring = Base64.encodeToString(bytes, Base64.DEFAULT);

		// store the data
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, datastring);
		// apply() writes asynchronously, so the return value carries no success information.
		editor.apply();
		
		return (0);
	}

	/**
	 Handle for using the Android API functions, which is used by the Java bridge code.
	 */
	public static Context context;
	
	/**
	 Returns 1 if a gyroscope (calibrated or uncalibrated) is available, otherwise 0.
	 */
	public static int isDeviceSupported() {
		int availableSensors = 0;

		// Get list of available sensors and set the bit when a gyroscope is found.
		// checked types are:
		// - TYPE_GYROSCOPE = 4
		// - TYPE_GYROSCOPE_UNCALIBRATED = 16
		SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> deviceSensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		for (Sensor s : deviceSensors) {
			// The result is 0 or 1; finding both gyroscope types still yields 1.
			availableSensors |= (s.getType() == Sensor.TYPE_GYROSCOPE ? 1 : 0);
			availableSensors |= (s.getType() == Sensor.TYPE_GYROSCOPE_UNCALIBRATED ? 1 : 0);
		}
		return availableSensors;
	}
}
