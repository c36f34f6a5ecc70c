/*
 * Immutable holder of the Location for a watch-position subscriber; nothing in it ties it to a
 * request.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

/**
 * A location delivered to a watch-position request.
 */
public class WatchPositionResult {
    public final Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }
}
