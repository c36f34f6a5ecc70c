/*
 * Holds one single-location request for TSLocationManager. Its id serves as both PendingIntent
 * request code and map key, and samples counts down as results arrive.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

/**
 * A request for a given number of location samples, answered through its PendingIntent.
 */
public class SingleLocationRequest {
    public final int id;
    public final PendingIntent pendingIntent;
    /**
     * Null for getCurrentPosition; then the result is recorded but no one is called.
     */
    final TSLocationCallback callback;
    /**
     * Decremented by TSLocationManager.onSingleLocationResult under the manager's lock; the
     * request ends when it reaches 0.
     */
    int samples;

    SingleLocationRequest(int id, int samples, PendingIntent pendingIntent, TSLocationCallback callback) {
        this.id = id;
        this.samples = samples;
        this.pendingIntent = pendingIntent;
        this.callback = callback;
    }
}
