// Stand-in for Google Play services' ActivityRecognitionApi: asks the device's activity
// recognition service for updates sent to a PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface ActivityRecognitionApi {
    /**
     * Returns nothing, unlike Play services' PendingResult<Status>.
     */
    void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent);

    void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
