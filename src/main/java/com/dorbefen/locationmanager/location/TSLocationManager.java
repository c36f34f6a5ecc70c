/*
 * Each single request gets an id that names both its PendingIntent's action and its request code.
 * That makes each request come back to LocationService separately, to be matched in the requests
 * map when a SingleLocationResult arrives on EventBus. Continuous tracking uses one PendingIntent
 * with no id, whose results come back as a LocationResult. Every location a subscriber receives
 * goes through record, which stores it, feeds the GeofenceManager and may flush HTTP.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Asks the fused location provider for single positions and for continuous updates, all
 * delivered to LocationService, and records the locations that come back.
 */
public class TSLocationManager {
    /** Joins LocationService.EVENT_LOCATION and a request id in a request's action. */
    private static final String REQUEST_ID_SEPARATOR = ":";
    /**
     * LocationService reads a request id as the second part of the action split on its own
     * separator, which is hidden and so splits the action into single characters: request ids
     * stay one digit long, after WATCH_POSITION_REQUEST_CODE, wrapping round.
     */
    private static final int LAST_REQUEST_ID = 9;
    /**
     * A 1000 ms interval for every request, single or continuous, at high accuracy.
     */
    private static final long UPDATE_INTERVAL_MS = 1000;
    /** Error code given to a callback when the location permission is missing. */
    public static final int ERROR_PERMISSION_DENIED = 1;

    private final Context context;
    private final GoogleApiClient googleApiClient;
    /**
     * Pending single requests by id. An entry leaves when its last sample arrives, when it is
     * cancelled, or when its request is refused.
     */
    private final Map<Integer, SingleLocationRequest> requests = new HashMap<>();
    /**
     * Starts at the watch-position code, so the first id issued is one above it.
     */
    private int nextRequestId = LocationService.WATCH_POSITION_REQUEST_CODE;
    /**
     * The continuous-updates PendingIntent while tracking; null when stopped or when the last
     * request was refused.
     */
    private PendingIntent updatesIntent;
    /**
     * The last location recorded by either path, single or continuous; null until one arrives.
     */
    private Location lastGoodLocation;

    public TSLocationManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.googleApiClient = googleApiClient;
        EventBus.getDefault().register(this);
    }

    public Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    public SingleLocationRequest getCurrentPosition(int samples) {
        // With no callback, the sample is recorded but nobody is told, and continuous tracking is
        // not started.
        return request(samples, null);
    }

    public SingleLocationRequest getMotionChangePosition(TSLocationCallback callback) {
        return request(1, callback);
    }

    private synchronized SingleLocationRequest request(int samples, TSLocationCallback callback) {
        // Ids run from WATCH_POSITION_REQUEST_CODE + 1 up to LAST_REQUEST_ID and then start again.
        // A reused id replaces any entry still pending under it.
        if (++nextRequestId > LAST_REQUEST_ID) {
            nextRequestId = LocationService.WATCH_POSITION_REQUEST_CODE + 1;
        }
        int id = nextRequestId;
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(LocationService.EVENT_LOCATION + REQUEST_ID_SEPARATOR + id);
        // The id is also the request code, so each id maps to its own PendingIntent;
        // FLAG_UPDATE_CURRENT reuses the one already made for a reused id.
        PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        SingleLocationRequest request = new SingleLocationRequest(id, samples, pendingIntent, callback);
        // Put in before requesting, so a result arriving at once finds its entry.
        requests.put(id, request);
        // On refusal the entry is dropped and the callback, if any, gets ERROR_PERMISSION_DENIED;
        // the request object is still returned.
        if (!requestUpdates(pendingIntent)) {
            requests.remove(id);
            if (callback != null) {
                callback.onError(ERROR_PERMISSION_DENIED);
            }
        }
        return request;
    }

    public synchronized void cancelRequest(SingleLocationRequest request) {
        // Removing an unknown id does nothing; location updates for the PendingIntent are removed
        // either way.
        requests.remove(request.id);
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, request.pendingIntent);
    }

    public synchronized void stopUpdatingLocation() {
        // A second call finds updatesIntent null and does nothing.
        if (updatesIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, updatesIntent);
            updatesIntent = null;
        }
    }

    private synchronized void startUpdatingLocation() {
        // Clears any earlier continuous request first, so at most one is registered.
        stopUpdatingLocation();
        Intent intent = new Intent(context, LocationService.class);
        // No request id after the separator: LocationService posts these as a LocationResult.
        intent.setAction(LocationService.EVENT_LOCATION + REQUEST_ID_SEPARATOR);
        // LOCATION_REQUEST_CODE keeps this PendingIntent apart from the per-id ones of single
        // requests.
        updatesIntent = PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (!requestUpdates(updatesIntent)) {
            updatesIntent = null;
        }
    }

    private boolean requestUpdates(PendingIntent pendingIntent) {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL_MS);
        try {
            // A missing location permission surfaces as a SecurityException, which is logged and
            // reported to the caller as false.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
            return true;
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return false;
        }
    }

    /** A sample for one of the single requests: answers it once it has all its samples. */
    @Subscribe
    public void onSingleLocationResult(SingleLocationResult result) {
        SingleLocationRequest request;
        synchronized (this) {
            request = requests.get(result.requestId);
            // Counts down the samples: a request for 3 ignores the first two results and completes
            // on the third. A result for an id no longer in the map is dropped.
            if (request == null || --request.samples > 0) {
                return;
            }
            // cancelRequest takes the same lock, which this thread already holds.
            cancelRequest(request);
        }
        // Only the final sample is recorded, and recording runs outside the lock.
        TSLocation location = record(result.location);
        if (request.callback != null) {
            request.callback.onLocation(location);
            // A motion change into moving starts continuous tracking.
            if (Settings.getIsMoving()) {
                startUpdatingLocation();
            }
        }
    }

    /** Locations of continuous tracking. */
    @Subscribe
    public void onLocationResult(LocationResult result) {
        // A result may batch several locations, and each is recorded in order.
        for (Location location : result.getLocations()) {
            record(location);
        }
    }

    private TSLocation record(Location location) {
        // Set before storing, so it changes even if persisting throws.
        lastGoodLocation = location;
        TSLocation tsLocation = new TSLocation(location);
        BackgroundGeolocation.getLocationDAO(context).persist(tsLocation);
        // GeofenceManager is asked for its instance on each location, with the same client as this
        // manager.
        GeofenceManager.getInstance(context, googleApiClient).onLocationChanged(location, Settings.getIsMoving());
        // Flushes on every recorded location while autoSync is on and a URL is set; an empty URL
        // skips it.
        if (Settings.getAutoSync() && !Settings.getUrl().isEmpty()) {
            HttpService.getInstance(context).flush();
        }
        return tsLocation;
    }
}
