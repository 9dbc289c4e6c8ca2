// Stand-in for the infsoft locator SDK's LocationManager (not served by any registry). It does the
// positioning on Android's own location service: fixes of the GPS and network providers reach the
// listeners on the main thread of the context that asked for them. It has no indoor map, so every
// fix is on level 0.
package com.infsoft.android.locator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LocationManager {
    private static final String TAG = "LocationManager";
    private static final Map<String, LocationManager> SERVICES = new HashMap<>();

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();
    private android.location.LocationManager system;
    private Location lastKnownLocation = new Location();

    private LocationManager() {
    }

    /** One service per licence key and location id. */
    public static synchronized LocationManager getService(Context context, String apiKey, int locationId) {
        String key = apiKey + "/" + locationId;
        LocationManager service = SERVICES.get(key);
        if (service == null) {
            service = new LocationManager();
            SERVICES.put(key, service);
        }
        service.system = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return service;
    }

    public synchronized void requestLocationUpdates(Context context, long minTimeMs, float minDistance,
                                                    final LocationListener listener) {
        removeUpdates(listener);
        android.location.LocationListener systemListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location fix) {
                Location location = new Location(fix, 0);
                synchronized (LocationManager.this) {
                    lastKnownLocation = location;
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            for (String provider : new String[]{android.location.LocationManager.GPS_PROVIDER,
                    android.location.LocationManager.NETWORK_PROVIDER}) {
                if (system.getAllProviders().contains(provider)) {
                    system.requestLocationUpdates(provider, minTimeMs, minDistance, systemListener,
                            context.getMainLooper());
                }
            }
            listeners.put(listener, systemListener);
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
        }
    }

    public synchronized void removeUpdates(LocationListener listener) {
        android.location.LocationListener systemListener = listeners.remove(listener);
        if (systemListener != null) {
            system.removeUpdates(systemListener);
        }
    }

    /** The newest fix this service has received; an invalid location when it has none. */
    public synchronized Location getLastKnownLocation() {
        return lastKnownLocation;
    }
}
