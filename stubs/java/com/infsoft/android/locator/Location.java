// Stand-in for the infsoft locator SDK's Location (not served by any registry): one fix in WGS-84
// degrees with its accuracy and floor level; a Location made without a fix is invalid.
package com.infsoft.android.locator;

public class Location {
    private final boolean valid;
    private final double latitude;
    private final double longitude;
    private final double accuracyInMeters;
    private final int level;

    Location() {
        this(false, 0, 0, 0, 0);
    }

    Location(android.location.Location fix, int level) {
        this(true, fix.getLatitude(), fix.getLongitude(), fix.getAccuracy(), level);
    }

    private Location(boolean valid, double latitude, double longitude, double accuracyInMeters, int level) {
        this.valid = valid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracyInMeters = accuracyInMeters;
        this.level = level;
    }

    public boolean isValid() {
        return valid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracyInMeters() {
        return accuracyInMeters;
    }

    public int getLevel() {
        return level;
    }
}
