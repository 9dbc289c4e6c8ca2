package com.philips.indoorpositioning.library;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.philips.codedlightcommon.PermissionRequest;

/**
 Java bridge class that provides access to the phone's location.
 */
class IPLocation implements PermissionRequest.Callback {
	/**
	 Minimum time between location updates.
	 */
	private static final int INTERVAL               = 100;					// update interval in ms
	
	/**
	 Minimum distance between location updates, in meters.
	 */
	private static final float MIN_DISTANCE_M = 3.0f;
	
	static  { 
		// Both bridge classes load the same native library; on Android a repeated load of an
		// already loaded library in the same class loader returns without effect.
		System.loadLibrary("indoorpositioning"); 
	}

	/**
	 Constants that represent possible values for the `status` field.
	 */
	private static final int STATUS_UNKNOWN = 0;
	private static final int STATUS_NO_ACCESS = 1;
	private static final int STATUS_ENABLED = 2;
	private static final int STATUS_DISABLED = 3;

	/**
	 Constant that represents the possible error value for the `locationError` function.
	 */
	private static final int ERROR_TIMEOUT = 0;
	
	/**
	 Values that represent the current state of this object.
	 */
	private Integer status = STATUS_UNKNOWN;        // valid states = unknown (0), no_access (1), enabled (2), disabled (3)
	/**
	 * Only status is guarded by this lock; the location fields and flags are read and written on
	 * the worker thread, except override_location, which the broadcast receiver also reads.
	 */
	private final Object statusLock = new Object();
	private long timestamp;					// time stamp of the location
	private double lat;						// latitude in degrees
	private double lon;						// longitude in degrees
	private double alt;						// altitude in meters
	private float horizontalAccuracy;		// horizontal accuracy in meters
	private boolean override_location;		// When true, location input is overriden and Android location updates are not used. Instead, user location is used and status becomes enabled.
	private boolean os_location_received;	// When true, at least one valid location has been received from the Android OS
	
	/**
	 Indicates whether or not the thread has been started yet.
	 */
	private boolean running;
	
	/**
	 Context handle for using Android API functions.
	 */
	public static Context context;
	
	private TickRunnable tickRunnable = new TickRunnable();
	
	/**
	 Android Location Manager.
	 */
	private LocationManager locationManager;
	
	/**
	 Thread that handles all location updates.
	 */
	private HandlerThread handlerThread;
	
	/**
	 Handler that serializes the location updates.
	 */
	private Handler handler;
	
	/**
	 Handle for communication with native code.
	 */
	private long nativeCookie;

	/**
	 Helper class for requesting permission.
	 */
	private PermissionRequest permission;

	/**
	 Flag that indicates if the timer has started, and should be stopped if a location OS update has been received.
	 */
	private boolean timer_started;
	
	/**
	 The time stamp at which the timer was started, used to report a timeout if no location OS update has been received within 5 seconds. 
	 */
	private long timer_start_time;
	
	
	/**
	 Constructor.
	 
	 @param nativeCookie handle to communicate with the native side
	 */
	public IPLocation(long nativeCookie) {
		// create worker thread and handler
		handlerThread = new HandlerThread("iplocation-worker");	
		// The thread must be started before getLooper() is called, otherwise the handler would
		// have no looper to bind to.
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		// Create permission object for ACCESS_FINE_LOCATION so that the proper permission dialogs are taken care of.
		permission = new PermissionRequest(context, Manifest.permission.ACCESS_FINE_LOCATION, this);

		// The cookie is stored after the permission object is built; nothing above uses it.
		this.nativeCookie = nativeCookie;
		
		// subscribe to location provider changes
		context.registerReceiver(statusReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	}


	/**
	 Prepare for deletion, must be called before the object is destroyed.
     */
	public void deinit() {
		// unsubscribe to location provider changes
		context.unregisterReceiver(statusReceiver);

		// quit handler thread once the work already queued, such as a stop, has run
		handlerThread.quitSafely();

		// wait until thread has finished
		try {
			// Joining blocks the caller until queued runnables finish, so no native callback from
			// the worker runs after deinit returns.
			handlerThread.join();
		} 
		catch(InterruptedException ex) {
			Log.e(TAG, "Interrupted while joining worker thread!");
		}
	}


	/**
	 Start receiving location updates.
	 */
	public void start() {
		// Posting runs the start logic, the StartRunnable's resets included, on the worker thread,
		// so it is serialized with location updates and ticks.
		handler.post(new Runnable() {
			@Override
			public void run() {
				new StartRunnable().run();
			}
		});
	}
	

	/**
	 Start with a given (override) location instead of the Android location updates.
	 */
	public void startWithLocation(double lon, double lat, double alt, float horizontalAccuracy) {
		// The override location is stamped with elapsedRealtimeNanos, the same clock as live
		// updates, not wall-clock time.
		final long timestamp = SystemClock.elapsedRealtimeNanos();
		handler.post(new Runnable() {
			@Override
			public void run() {
				new StartRunnable(timestamp, lon, lat, alt, horizontalAccuracy).run();
			}
		});
	}

	/**
	 Stop receiving location updates.
	 */
	public void stop() {
		// Stop is queued behind any pending start, so start followed at once by stop still ends
		// stopped.
		handler.post(new StopRunnable());
	}


	/**
	 Get the current status.

	 @return
		 Status code that corresponds to the current status.
	 */
	public int getStatus() {
		// synchronized is good enough as long as every access to the status field is also synchronized.

		synchronized (statusLock) {
			return status;
		}
	}
	
	
	/**
	 Set the current status.

	 @param newStatus
		 A status code that corresponds to the new status.
	 */
	private void setStatus(int newStatus) {
		synchronized (statusLock) {
			status = newStatus;
		}
	}
	
	
	/**
	 Broadcast receiver that handles location provider updates.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// only update status if we don't override location
			if (!override_location) {
				// With an override location the status stays ENABLED regardless of the OS
				// providers.
				updateStatus();
			}
		}
	};
	
	/**
	 Android location listener that handles location updates.
	 */
	private LocationListener androidLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The callback already runs on the worker looper, but the update is posted again so it
			// is stored after any work already queued.
			handler.post(new SendLocationRunnable(SystemClock.elapsedRealtimeNanos(), location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getAccuracy()));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// no action needed
		}

		@Override
		public void onProviderEnabled(String provider) {
			// handled by statusReceiver
		}

		@Override
		public void onProviderDisabled(String provider) {
			// handled by statusReceiver
		}
	};
	
	/**
	 Store the given location.
	 */
	private void setLocation(long timestamp, double lon, double lat, double alt, float horizontalAccuracy) {
		this.timestamp = timestamp;
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
		this.horizontalAccuracy = horizontalAccuracy;
	}
	
	/**
	 Lazy getter for the location manager, creates it if necessary.

	 @return
	 The Android location manager object.
	 */
	private LocationManager getLocMgr() {
		if (locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		return locationManager;
	}
	
	/**
	 Returns the newest of the last known locations of the GPS, network and passive providers.
	 
	 @return
	 the newest previously detected location, or `null` if no location is available.
	 */
	private Location getLastKnownLocation() {
		// pick the newest fix of the GPS, network and passive providers.
		Location locationGPS = getLocMgr().getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location locationNet = getLocMgr().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location locationPassive = getLocMgr().getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		
		Location bestLocation = locationGPS;
		// The newer fix wins by getTime(); network replaces GPS also when GPS has no fix.
		if ((bestLocation == null) || ( (locationNet != null) && (locationNet.getTime() > bestLocation.getTime()) ) ) {
			bestLocation = locationNet;
		}
		
		// A null passive fix never replaces a non-null best; if all three are null the result is
		// null.
		if ( (bestLocation == null) || ( (locationPassive != null) && (locationPassive.getTime() > bestLocation.getTime()) ) ) {
			bestLocation = locationPassive;
		}
		
		return bestLocation;
	}
	
	/**
	 Update the status
	 */
	private void updateStatus() {
		// update status
		if (!getLocMgr().isProviderEnabled(LocationManager.GPS_PROVIDER) && !getLocMgr().isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// no provider is active
			setStatus(STATUS_DISABLED);
		}
		else {
			// ENABLED needs only GPS or network to be on; the passive provider alone counts as
			// disabled.
			setStatus(STATUS_ENABLED);
		}
	}
	
	/**
	 Reports an error to the native side.
	 
	 @param error
	 Error code that should be reported.
	 */
	private void error(int error) {
		locationError(nativeCookie, error);
	}
	
	/**
	 Callback when permission handling has been finished.

	 @param result
	 true when permission is granted, otherwise false.
 	 */
	@Override
	public void onPermissionResult(boolean result) {
		// The permission result may arrive on any thread, so all work is moved onto the worker
		// handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (result) {
					// start location updates
					updateStatus();
					// If stop already ran, or start never did, permission only updates the status
					// and no updates are requested.
					if (running) {
						// use the last known location, if any
						Location lastLocation = getLastKnownLocation();
						if (lastLocation != null) {
							// Stamped in elapsed-realtime nanoseconds, the clock of live updates.
							timestamp = lastLocation.getElapsedRealtimeNanos();
							lon = lastLocation.getLongitude();
							lat = lastLocation.getLatitude();
							alt = lastLocation.getAltitude();
							horizontalAccuracy = lastLocation.getAccuracy();
							// The SendLocationRunnable is what sets os_location_received, so ticks
							// start forwarding this fix.
							handler.post(new SendLocationRunnable(timestamp, lon, lat, alt, horizontalAccuracy));
						}
						else {
							// start listening for updates from Network provider, and stop listening after a single update
							getLocMgr().requestSingleUpdate(LocationManager.NETWORK_PROVIDER, androidLocationListener, handler.getLooper());
						}
						// start listening for continuous updates with fine accuracy
						try {
							Criteria criteria = new Criteria();
							criteria.setAccuracy(Criteria.ACCURACY_FINE);
							criteria.setPowerRequirement(Criteria.POWER_HIGH);
							// Updates are asked for at most every 100 ms and at least 3 m of
							// movement, on the worker looper.
							getLocMgr().requestLocationUpdates(INTERVAL, MIN_DISTANCE_M, criteria, androidLocationListener, handler.getLooper());
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						
						// start tick runnable
						timer_started = true;
						// The timeout window starts now; a received location clears timer_started
						// before the 5 s expire.
						timer_start_time = SystemClock.elapsedRealtimeNanos();
						// The tick loop reposts itself, so posting it again while it already runs
						// would double the tick rate.
						handler.post(tickRunnable);
					}
				}
				else {
					// permission is denied
					setStatus(STATUS_NO_ACCESS);
				}
			}
		});
	}

	/**
	 Runnable that actually starts the requests for location updates.
	 */
	private class StartRunnable implements Runnable {

		/**
		 Constructor that regularly starts positioning.
		 */
		StartRunnable() {
			// Every start resets the flags, so a previous session's fix is not forwarded until a
			// new one arrives.
			running = false;
			timer_started = false;
			override_location = false;
			os_location_received = false;
		}

		/**
		 Constructor that starts positioning with an override location.

		 @param timestamp
			 Timestamp.
		 @param lon
			 Longitude.
		 @param lat
			 Latitude.
		 @param alt
			 Altitude.
		 @param horizontalAccuracy
			 Horizontal accuracy.
		 */
		StartRunnable(long timestamp, double lon, double lat, double alt, float horizontalAccuracy) {
			// set manual position
			this();

			// Set after this() because the default constructor resets override_location to false.
			override_location = true;
			setLocation(timestamp, lon, lat, alt, horizontalAccuracy);
		}

		/**
		 Runs the logic to start positioning.
		 */
		@Override
		public void run() {
			// Set before permission is asked, so onPermissionResult sees running as true.
			running = true;

			if (override_location) {
				setStatus(STATUS_ENABLED);
				handler.post(tickRunnable);
			}
			else {
				// request permission, will also do a callback onPermissionResult(permissionGranted: Bool)
				final Handler innerHandler = new Handler();
				innerHandler.post(new Runnable() {
					@Override
					public void run() {
						permission.request();
					}
				});
			}
		}
	}

	/**
	 Runnable that stops the location updates.
	 */
	private class StopRunnable implements Runnable {

		/**
		 Runs the logic to stop positioning.
		 */
		@Override
		public void run() {
			if (!override_location) {
				// Override mode never registered the listener, so there is nothing to remove.
				getLocMgr().removeUpdates(androidLocationListener);
			}

			// A permission result or location post that arrives later is ignored.
			running = false;
			handler.removeCallbacks(tickRunnable);
		}
	}

	/**
	 Runnable that stores a received location
	 */
	private class SendLocationRunnable implements Runnable {
		private long timestamp;
		private double lon;
		private double lat;
		private double alt;
		private float horizontalAccuracy;

		SendLocationRunnable(long timestamp, double lon, double lat, double alt, float horizontalAccuracy) {
			this.timestamp = timestamp;
			this.lon = lon;
			this.lat = lat;
			this.alt = alt;
			this.horizontalAccuracy = horizontalAccuracy;
		}

		@Override
		public void run() {
			if (running) {
				// In override mode a live fix still stops the timeout, but the override location
				// is kept.
				os_location_received = true;
				timer_started = false;

				if (!override_location) {
					// store the received location
					setLocation(timestamp, lon, lat, alt, horizontalAccuracy);
				}
			}
		}
	}

	/**
	 Runnable that performs a "tick" every 200 ms
	 */
	private class TickRunnable implements Runnable {
		@Override
		public void run() {
			if (timer_started) {
				long timer_current_time = SystemClock.elapsedRealtimeNanos();

				// check if it is time to stop the timer
				if (timer_current_time - timer_start_time > 5000000000L) { // 5 seconds
					error(ERROR_TIMEOUT);
					timer_started = false;
				}
			}
			
			if (override_location || os_location_received) {
				// The last stored fix is forwarded every tick even if unchanged, so native sees a
				// steady 5 Hz stream.
				receivedLocation(nativeCookie, timestamp, lon, lat, alt, horizontalAccuracy);
			}
			
			// run again after 200 ms
			handler.postDelayed(this, 200);
		}
	}

	/**
	 Native method that passes a location to the native side.
	 
	 @param nativeCookie
		 Handle for communication with the native code.
     @param timestamp
         Timestamp of the location update.
     @param lon
         Longitude in degrees.
     @param lat
         Latitude in degrees.
     @param alt
         Altitude in meters.
     @param horizontalAccuracy
         Horizontal accuracy in metres.

	 @return
		 Status code as a result from the native call.
     */
	private native int receivedLocation(long nativeCookie, long timestamp, double lon, double lat, double alt, float horizontalAccuracy);
	
	/**
	 Native method called by IPLocation when an error has occurred.
	 
	 @param nativeCookie
		 Native handle.
	 @param error
		 Error code for the error that occurred.
	 
	 @return
		 Status code as a result from the native call.
	 */
	private native int locationError(long nativeCookie, int error);

	/**
	 Debug tag for the class.
	 */
	private static final String TAG = "IPLocation";
}
