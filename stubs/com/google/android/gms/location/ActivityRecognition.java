// Stand-in for Google Play services' ActivityRecognition: the entry point to the device's
// activity recognition service. It keeps the update requests with their PendingIntents; results
// reach the project only in intents that the device's part builds.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognition {

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi() {
        private final Map<PendingIntent, Long> requests = new LinkedHashMap<>();

        @Override
        public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            requests.put(callbackIntent, detectionIntervalMillis);
        }

        @Override
        public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            requests.remove(callbackIntent);
        }
    };
}
