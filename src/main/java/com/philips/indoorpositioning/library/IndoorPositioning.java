package com.philips.indoorpositioning.library;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import com.philips.codedlightcommon.Camera;
import com.philips.codedlightcommon.Camera1;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 Java bridge class that provides access to the Indoor Positioning library interface.
 */
public class IndoorPositioning {
	private static final String NULL_CONTEXT = "Context parameter is null.";
	private static final String NULL_LISTENER_OR_HANDLER_MESSAGE = "Listener or Handler parameter is null.";
	private static final String NULL_CONTEXT_LISTENER_OR_HANDLER_MESSAGE = "Context, listener or handler is null.";
	private static final int SENSOR_SAMPLING_FREQUENCY_HZ = 30;
	private static final int BYTE_BUFFER_SIZE = 4096;
	/**
	 * Single shared instance; getInstance creates it, deinit clears it.
	 */
	protected static IndoorPositioning instance;
	protected Listener     mListener;
	protected Handler mHandler = null;
	private Context mContext = null;
	protected long nativeCookie;
	/**
	 * A direct buffer is required so native code can access its memory through the address passed
	 * in init.
	 */
	protected ByteBuffer directBuffer = ByteBuffer.allocateDirect(BYTE_BUFFER_SIZE);

	static {
		System.loadLibrary("indoorpositioning");
	}

	public static synchronized IndoorPositioning getInstance(Context context){
		if (context == null) {
			// Checked before the instance test, so a null context fails even after the instance
			// exists.
			throw new IllegalArgumentException(NULL_CONTEXT);
		}
		if( IndoorPositioning.instance == null )
			IndoorPositioning.instance = new IndoorPositioning(context);

		return IndoorPositioning.instance;
	}

	public IndoorPositioning(Context context){
		// pass .context to all parts that need it
		Camera.context = context;
		Camera1.context = context;
		// The context is set in static fields before init, since native init may construct bridge
		// objects such as IPLocation that read it.
		IPLocation.context    = context;
		IPPlatform.context    = context;
		IPBluetooth.context   = context;

		// create and initialize the native state by passing the necessary info to the init() function.
		mContext = context;
		nativeCookie = init(this, directBuffer);
	}

	@Override
	protected void finalize() throws Throwable {
		// finalize releases native state if the caller forgot; deinit is idempotent because
		// nativeCookie is zeroed.
		deinit();
		super.finalize();
	}

	/**
	 Cleans up the native state of IndoorPositioning.
	 Once IndoorPositioning is deinitialized, it can no longer be used until initialized again.
	 */
	public synchronized void deinit(){
		if( nativeCookie != 0 ){
			// The shared instance, if this is it, is cleared so the next getInstance builds a fresh
			// native state.
			deinit(nativeCookie, this );
			synchronized (IndoorPositioning.class) {
				if( instance == this )
					instance = null;
			}
			mContext = null;
			nativeCookie = 0L;
		}
	}

	/**
	 Register your class as a listener to IndoorPositioning.
	 Only after registration, IndoorPositioning can communicate any eventual errors that occur.

	 @param listener that will get all updates from IndoorPositioning.
	 @param handler on which the listener is called.

	 @throws IllegalArgumentException if parameters are null.
	 */
	public void register(final Listener listener, final Handler handler){
		if (listener == null || handler == null)
			throw new IllegalArgumentException(NULL_LISTENER_OR_HANDLER_MESSAGE);

		mListener = listener;
		mHandler = handler;
		// Native registration follows storing listener and handler, so callbacks raised during
		// registration find them set.
		register(nativeCookie);
	}

	/**
	 unregister the class from IndoorPositioning.
	 Has to be called to ensure the class can be destroyed properly.
	 */
	public void unregister(){
		unregister(nativeCookie);
		mListener = null;
		if( mHandler != null ){
			// Callbacks already queued for the old listener are dropped; null removes all messages
			// on the handler.
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	/**
	 Start the entire indoor positioning service.

	 @throws NullPointerException if either the context, listener or handler is null.
	 */
	public synchronized void start(){
		// Start and stop require a prior register; both throw NullPointerException, not
		// IllegalArgumentException.
		if (mContext == null || mListener == null || mHandler == null) {
			throw new NullPointerException(NULL_CONTEXT_LISTENER_OR_HANDLER_MESSAGE);
		}

		startPositioning(nativeCookie);
	}

	/**
	 Stop the entire indoor positioning service.

	 @throws NullPointerException if either the context, listener or handler is null.
	 */
	public synchronized void stop(){
		if (mContext == null || mListener == null || mHandler == null) {
			throw new NullPointerException(NULL_CONTEXT_LISTENER_OR_HANDLER_MESSAGE);
		}

		stopPositioning(nativeCookie);
	}

	/**
	 Identify if the indoor positioning service is running.

	 @return whether the indoor positioning service is running.
	 */
	public synchronized boolean isRunning() {
		return isRunning( nativeCookie );
	}

	/**
	 Provides Java with methods to set the mode.

	 @param mode to start IndoorPositioning with.
	*/
	public void setMode(IndoorPositioningMode mode) {
		setMode(nativeCookie, mode.getValue());
	}

	/**
	 Provides Java with methods to set the heading orientation.

	 @param orientation to start IndoorPositioning with.
	*/
	public void setHeadingOrientation(IndoorPositioningHeadingOrientation orientation) {
		setHeadingOrientation(nativeCookie, IndoorPositioningHeadingOrientation.toInteger(orientation));
	}

	/**
	 Provides Java with methods to set the configuration.
	 @param configuration Base64 encoded representation of the binary configuration file

	 */
	public void setConfiguration(String configuration) {
		// Invalid Base64 makes Base64.decode throw IllegalArgumentException before the native
		// call.
		setConfigurationInternal(nativeCookie, Base64.decode(configuration, Base64.DEFAULT));
	}

	/**
	 Gets the date on which the current version of IndoorPositioning was built.
	 @return Returns the date and time on which the current version of IndoorPositioning was built.
	 */
	public native String getBuildDate();

	/**
	 Gets the current IndoorPositioning version.

	 @return String representing the current version.
	 */
	public native String getVersion();

	/**
	 Gets the number representing the major version of IndoorPositioning.
	 @return Integer representing the major version of IndoorPositioning
	 */
	public native int getVersionMajor();
	/**
	 Gets the number representing the minor version of IndoorPositioning.
	 @return Integer representing the minor version of IndoorPositioning
	 */
	public native int getVersionMinor();

	/**
	 Gets the number representing the current IndoorPositioning fix version.
	 @return Integer representing the current IndoorPositioning fix version.
	 */
	public native int getVersionFix();

	/**
	 Method called by the native code when the heading is received.

	 @param degrees
		 The heading in degrees.
	 @param accuracy
		 The accuracy of the given heading.
	 @param arbitraryNorthDegrees
		 The heading in degrees relative to the arbitrary north.
	 */
	@SuppressWarnings("unused") //used in native code
	protected void didUpdateHeadingSignal(final float degrees,
										  final float accuracy,
										  final float arbitraryNorthDegrees){
		// Native callbacks may arrive on any thread; the listener is always invoked on the
		// registered handler, read once as unregister may clear it meanwhile.
		final Handler handler = mHandler;
		if( handler != null){
			final Map<String, Object> headingMap = new HashMap<>();
			headingMap.put(Listener.HEADING_DEGREES, degrees);
			headingMap.put(Listener.HEADING_ACCURACY, accuracy);
			headingMap.put(Listener.HEADING_ARBITRARY_NORTH_DEGREES, arbitraryNorthDegrees);

			handler.post( new Runnable() {
				@Override
				public void run() {
					// Rechecked on the handler because unregister may have cleared the listener
					// after the post.
					if (mListener != null) {
						mListener.didUpdateHeading(headingMap);
					}
				}
			} );
		}
	}

	/**
	 Method called by the native code when a position is received.

	 @param latitude
		Latitude of the position.
	 @param longitude
		Longitude of the position.
	 @param altitude
		Altitude of the position.
	 @param horizontalAccuracy
		Horizontal accuracy of the position.
	 @param verticalAccuracy
		Vertical accuracy of the position.
	 @param floorLevel
		Floor level of the position.
	 @param hasFloorLevel
     		Integer indicating whether this position has a floor level (non-zero value) or not (zero).
	 @param expectedLocationAccuracyLevel
		Level (0=unknown, 1=low, 2=medium, 3=high) at which the location accuracy is expected to be.
	 */
	@SuppressWarnings("unused") //used in native code
	protected void didUpdateLocationSignal(final double latitude,
										   final double longitude,
										   final double altitude,
										   final float horizontalAccuracy,
										   final float verticalAccuracy,
										   final int floorLevel,
										   final int hasFloorLevel,
										   final int expectedLocationAccuracyLevel) {

		final Handler handler = mHandler;
		if( handler != null ){
			// create a map to store the location data in
			final Map<String, Object> location = new HashMap<>();
			// The shared buffer is rewound for the next native write; its contents are not read
			// here.
			directBuffer.rewind();

			// store the location values with their respective keys in the location map
			location.put(Listener.LOCATION_LATITUDE, latitude);
			location.put(Listener.LOCATION_LONGITUDE, longitude);
			location.put(Listener.LOCATION_ALTITUDE, altitude);
			location.put(Listener.LOCATION_HORIZONTAL_ACCURACY, horizontalAccuracy);
			location.put(Listener.LOCATION_VERTICAL_ACCURACY, verticalAccuracy);
			location.put(Listener.LOCATION_EXPECTED_ACCURACY_LEVEL, expectedLocationAccuracyLevel);

			// store the floor level, if it is available
			if( hasFloorLevel != 0 ){
				// The floor key is absent, not null, when the native side reports no floor level.
				location.put(Listener.LOCATION_FLOOR_LEVEL, floorLevel);
			}

			handler.post( new Runnable() {
				@Override
				public void run(){
					if (mListener != null) {
						mListener.didUpdateLocation(location);
					}
				}
			} );
		}
	}

	/**
	 Method called by the native code when an error is received.

	 @param errorCode
		Code of the error that occurred.
	 */
	@SuppressWarnings("unused") //used in native code
	protected void didFailWithErrorSignal(final int errorCode) {
		final Handler handler = mHandler;
		if (handler != null) {
			handler.post( new Runnable() {
				@Override
				public void run(){
					if (mListener != null) {
						mListener.didFailWithError(Listener.Error.fromInteger(errorCode));
					}
				}
			} );
		}
	}

	/**
	 Interface used by IndoorPositioning to communicate any eventual errors which occur. Additionally it provides any positions and heading updates.
	 */
	public interface Listener {
		String LOCATION_LATITUDE = "kIPLocationLatitude";
		String LOCATION_LONGITUDE = "kIPLocationLongitude";
		String LOCATION_ALTITUDE = "kIPLocationAltitude";
		String LOCATION_HORIZONTAL_ACCURACY = "kIPLocationHorizontalAccuracy";
		String LOCATION_VERTICAL_ACCURACY = "kIPLocationVerticalAccuracy";
		String LOCATION_EXPECTED_ACCURACY_LEVEL = "kIPLocationExpectedAccuracyLevel";
		String LOCATION_FLOOR_LEVEL = "kIPLocationFloorLevel";
		String HEADING_DEGREES = "kIPHeadingDegrees";
		String HEADING_ACCURACY = "kIPHeadingAccuracy";
		String HEADING_ARBITRARY_NORTH_DEGREES = "kIPHeadingArbitraryNorthDegrees";

		/**
		 Your class will get the updated heading of IndoorPositioning with this callback.

		 @param heading Updated Map with the heading degrees, accuracy and arbitrary north degrees of the received heading.
		 */
		void didUpdateHeading(Map<String, Object> heading);

		/**
		 Your class will get the updated position of IndoorPositioning with this callback.

		 @param location Updated Map with the location data (latitude, longitude, altitude, horizontal- and vertical accuracy) of the received position.
		 */
		void didUpdateLocation(Map<String, Object> location);

		/**
		 Your class will get Error codes if any error occurs.

		 @param error The eventual received IndoorPositioning.Error
		 */
		void didFailWithError(Error error);

		/**
		 Contains all possible errors which can occur when using IndoorPositioning.
		 */
		enum Error {
			DEVICE_NOT_SUPPORTED(0),
			CAMERA_ACCESS_ERROR(1),
			LOCATION_ACCESS_ERROR(2),
			LOCATION_TIMEOUT(3),
			LOCATION_DISABLED(4),
			ALREADY_RUNNING(5),
			ALREADY_STOPPED(6),
			CANNOT_SET_PROPERTY_WHILE_RUNNING(7),
			CONNECTION_FAILED(8),
			CONFIGURATION_FAILED(9),
			BLUETOOTH_NOT_AVAILABLE(10),
			BLUETOOTH_POWERED_OFF(11),
			CAMERA_NOT_SUPPORTED(12),
			UNKNOWN_ERROR(-1);

			private int value;

			Error(int value) {
				this.value = value;
			}

			/**
			 * Unknown codes map to UNKNOWN_ERROR instead of throwing.
			 */
			public static Error fromInteger(int value) {
				for (Error e : Error.values()) {
					if (e.value == value) {
						return e;
					}
				}
				return UNKNOWN_ERROR;
			}
		}

		/**
		 Contains all possible values for the expected level of accuracy.
		 */
		enum ExpectedAccuracyLevel {
			UNKNOWN(0),
			LOW(1),
			MEDIUM(2),
			HIGH(3);

			private int value;

			ExpectedAccuracyLevel(int value) {
				this.value = value;
			}

			public static ExpectedAccuracyLevel fromInteger(int value) {
				for (ExpectedAccuracyLevel level : ExpectedAccuracyLevel.values()) {
					if (level.value == value) {
						return level;
					}
				}
				return UNKNOWN;
			}
		}
	}

	/**
	* Contains all possible values for the device orientation.
	*/
	public enum IndoorPositioningHeadingOrientation {
		PORTRAIT,
		PORTRAIT_UPSIDE_DOWN,
		LANDSCAPE_LEFT,
		LANDSCAPE_RIGHT;

		public static int toInteger(IndoorPositioningHeadingOrientation orientation) {
			// The value is degrees of rotation; PORTRAIT and any other case give 0.
			switch (orientation)
			{
				case PORTRAIT_UPSIDE_DOWN:
					return 180;
				case LANDSCAPE_LEFT:
					return 90;
				case LANDSCAPE_RIGHT:
					return 270;
				default:
					return 0;
			}
		}
	}

	/**
	* Contains all possible values for positioning mode.
	*/
	public enum IndoorPositioningMode {
		DEFAULT(0),
		SIMULATION(1),
		MOBILESETUP(2);

		private int value;

		IndoorPositioningMode(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}

		static public IndoorPositioningMode fromValue(int value){
			switch(value) {
				case 0:
					return DEFAULT;
				case 1:
					return SIMULATION;
				case 2:
					return MOBILESETUP;
				default:
					// Unknown mode values fall back to DEFAULT.
					return DEFAULT;
			}
		}
	}

	/**
	 Initialize the java bridge and create the native object.
	 
	 @return The native object, you should store this in Java such that your methods can call native methods which and make use of this pointer.
	 */
	private native long init(Object indoorPositioning, ByteBuffer directBuffer);

	/**
	 Destroy the native java bridge.
	 */
	private native int deinit(long nativePointer, Object indoorPositioning);
	
	/**
	Start IndoorPositioning.
	
	@param nativePointer The native object, you should store this in Java such that your methods can call native methods which and make use of this pointer.
	*/
	private native int startPositioning(long nativePointer);
	
	/**
	Stop IndoorPositioning.
	
	@param nativePointer The native object, you should store this in Java such that your methods can call native methods which and make use of this pointer.
	*/
	private native int stopPositioning(long nativePointer);

	/**
	 Check if IndoorPositioning is running.

	 @param nativePointer The native object, you should store this in Java such that your methods can call native methods which and make use of this pointer.
	 */
	private native boolean isRunning( long nativePointer );

	/**
	 Each object that should be able to use a native resource is supposed to register
	 */
	private native void register( long nativePointer);

	/**
	 Each object is supposed to unregister at a native resource when the object wants to stop using it
	 */
	private native void unregister( long nativePointer);

	/**
	 Set the mode to start IndoorPositioning with.

	 @param nativePointer The native object, you should store this in Java such that your methods can call native methods which and make use of this pointer.
	 @param mode IndoorPositioningMode to start IndoorPositioning with.
	 */
	private native void setMode( long nativePointer, int mode);

	/**
	 Set the heading orientation to start IndoorPositioning with.

	 @param nativePointer The native object, you should store this in Java such that your methods can call native methods which and make use of this pointer.
	 @param orientation IndoorPositioningHeadingOrientation to start IndoorPositioning with.
	 */
	private native void setHeadingOrientation( long nativePointer, int orientation);

	/**
	 Sets the configuration.

	 @param nativePointer The native object, you should store this in Java such that your methods can call native methods which and make use of this pointer.
	 @param configuration binary representation of the configuration
	 */
	private native void setConfigurationInternal(long nativePointer, byte[] configuration );
}
