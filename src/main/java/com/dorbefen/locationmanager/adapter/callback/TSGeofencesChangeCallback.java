/*
 * Receives a GeofencesChangeEvent listing the geofences started and the identifiers stopped.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.GeofencesChangeEvent;

public interface TSGeofencesChangeCallback {
    void onGeofencesChange(GeofencesChangeEvent event);
}
