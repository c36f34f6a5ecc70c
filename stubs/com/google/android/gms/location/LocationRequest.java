// Stand-in for Google Play services' LocationRequest: how often and how precisely to locate. The
// stand-in locates nothing, so it keeps neither.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /**
     * Ignores the value, which Play services keeps for getPriority().
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }
}
