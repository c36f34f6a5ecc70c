// Stand-in for Google Play services' FusedLocationProviderApi: asks the device's fused location
// provider for location updates sent to a PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /**
     * Returns nothing, unlike Play services' PendingResult<Status>.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

    void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
