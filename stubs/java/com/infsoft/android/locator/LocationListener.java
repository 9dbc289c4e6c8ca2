// Stand-in for the infsoft locator SDK's LocationListener (not served by any registry).
package com.infsoft.android.locator;

public interface LocationListener {
    void onLocationChanged(Location location);
}
