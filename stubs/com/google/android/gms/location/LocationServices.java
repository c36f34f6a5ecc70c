// Stand-in for Google Play services' LocationServices: the entry points to the device's
// geofencing service and fused location provider. The device's own part is not rebuilt: this
// keeps the geofences added (dropping those removed) and the location-update requests with their
// PendingIntents. It makes no location or transition of its own; those reach the project only in
// intents that the device's part builds.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Both APIs ignore the client and keep requests even before connect(). Play services needs a
 * connected GoogleApiClient.
 */
public class LocationServices {

    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        private final Map<String, PendingIntent> geofences = new LinkedHashMap<>();

        @Override
        public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), pendingIntent);
            }
        }

        @Override
        public synchronized void removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            geofences.keySet().removeAll(geofenceRequestIds);
        }

        @Override
        public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            geofences.values().removeIf(pendingIntent::equals);
        }
    };

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        private final Map<PendingIntent, LocationRequest> requests = new LinkedHashMap<>();

        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            requests.put(callbackIntent, request);
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            requests.remove(callbackIntent);
        }
    };
}
