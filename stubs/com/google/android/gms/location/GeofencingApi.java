// Stand-in for Google Play services' GeofencingApi: adds and removes the geofences that the
// device's geofencing service watches.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public interface GeofencingApi {
    /**
     * Returns nothing, unlike Play services' PendingResult<Status>.
     */
    void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent);

    void removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds);

    void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);
}
