/*
 * Event of the geofences whose monitoring changed, rendered to JSON for the app.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences that monitoring started (on) and the identifiers of those it stopped (off).
 */
public class GeofencesChangeEvent {
    private final List<TSGeofence> on;
    private final List<String> off;

    public GeofencesChangeEvent() {
        // Both lists start empty, so toJson gives {"on":[],"off":[]}.
        this(new ArrayList<TSGeofence>(), new ArrayList<String>());
    }

    public GeofencesChangeEvent(List<TSGeofence> on, List<String> off) {
        // The lists are kept as passed, not copied, so later changes to them show up in toJson.
        this.on = on;
        this.off = off;
    }

    /**
     * Each started geofence becomes its TSGeofence.toJson object, while stopped ones stay plain
     * identifier strings.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray onJson = new JSONArray();
        for (TSGeofence geofence : on) {
            onJson.put(geofence.toJson());
        }
        JSONObject json = new JSONObject();
        json.put("on", onJson);
        json.put("off", new JSONArray(off));
        return json;
    }
}
