/*
 * An immutable value made from a database row or by callers. build() turns it into a Play Services
 * Geofence, and toJson turns it into JSON with the same keys GeofenceDAO reads.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored geofence: a circle around a point, with the transitions to notify.
 */
public class TSGeofence {
    public final String identifier;
    public final float radius;
    public final double latitude;
    public final double longitude;
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    /**
     * Passed as is to setLoiteringDelay in build().
     */
    public final int loiteringDelay;
    /**
     * May be null; toJson leaves the key out in that case.
     */
    public final JSONObject extras;

    public TSGeofence(String identifier, float radius, double latitude, double longitude, boolean notifyOnEntry, boolean notifyOnExit, boolean notifyOnDwell, int loiteringDelay, JSONObject extras) {
        this.identifier = identifier;
        this.radius = radius;
        this.latitude = latitude;
        this.longitude = longitude;
        this.notifyOnEntry = notifyOnEntry;
        this.notifyOnExit = notifyOnExit;
        this.notifyOnDwell = notifyOnDwell;
        this.loiteringDelay = loiteringDelay;
        this.extras = extras;
    }

    public Geofence build() {
        // Transition flags are OR-ed together: entry and exit give ENTER | EXIT, and with all
        // three off the mask stays 0.
        int transitionTypes = 0;
        if (notifyOnEntry) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_ENTER;
        }
        if (notifyOnExit) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_EXIT;
        }
        if (notifyOnDwell) {
            transitionTypes |= Geofence.GEOFENCE_TRANSITION_DWELL;
        }
        // The circle is centred on latitude/longitude with radius in metres, and the identifier
        // becomes the request id.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(loiteringDelay)
                .build();
    }

    /**
     * Writes the keys GeofenceDAO.insert reads, so its output can be stored again through create.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("identifier", identifier);
        json.put("radius", radius);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("notifyOnEntry", notifyOnEntry);
        json.put("notifyOnExit", notifyOnExit);
        json.put("notifyOnDwell", notifyOnDwell);
        json.put("loiteringDelay", loiteringDelay);
        if (extras != null) {
            json.put("extras", extras);
        }
        return json;
    }

    /** Outer string step of the package's decoder pairs: hands the text on unchanged. */
    static String h(String text) {
        return text;
    }

    /** Inner string step of the package's decoder pairs: hands the text on unchanged. */
    static String i(String text) {
        return text;
    }
}
