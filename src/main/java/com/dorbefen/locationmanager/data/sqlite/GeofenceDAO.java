/*
 * Keeps one instance on the application context that inserts, deletes, counts and searches
 * geofence rows through DatabaseHelper's writable database. create checks the four required keys
 * and writes each problem to a shared errors list, which callers read with getErrors; each create
 * clears the list first. allWithinRadius narrows rows with a latitude/longitude box in SQL, keeps
 * those within the exact distance and sorts them by it. hydrate turns each row into a TSGeofence.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores geofences in DatabaseHelper's geofence table.
 */
public class GeofenceDAO {
    private static final String TABLE = DatabaseHelper.SECONDARY_VALUE;
    /**
     * Keys every geofence must have; a missing one rejects the geofence without touching the
     * database.
     */
    private static final String[] REQUIRED = {"identifier", "radius", "latitude", "longitude"};
    /** Metres per degree of latitude. */
    private static final double METRES_PER_DEGREE = 111320.0;

    private static GeofenceDAO instance = null;

    private final Context context;
    /**
     * Shared by both create methods, insert and hydrate; it belongs to the singleton, so callers
     * see whatever the last operation left in it.
     */
    private final List<String> errors = new ArrayList<>();

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    private SQLiteDatabase db() {
        // Asked of DatabaseHelper on each call instead of being kept in a field.
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    /** The validation errors of the last create. */
    public List<String> getErrors() {
        return errors;
    }

    public int count() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db(), TABLE);
    }

    public boolean create(JSONObject params) {
        // Cleared first so getErrors reflects only this call.
        errors.clear();
        return insert(db(), params);
    }

    /** Stores each valid geofence of the array; returns how many were stored. */
    public int create(JSONArray geofences) {
        errors.clear();
        SQLiteDatabase db = db();
        int created = 0;
        // All inserts of the batch share one transaction; a rejected geofence is skipped with an
        // error while the rest still commit.
        db.beginTransaction();
        try {
            for (int i = 0; i < geofences.length(); i++) {
                JSONObject params = geofences.optJSONObject(i);
                // optJSONObject gives null for an entry that is not an object, such as a number;
                // that entry is reported by its index and skipped.
                if (params == null) {
                    errors.add("Geofence " + i + " is not an object");
                } else if (insert(db, params)) {
                    created++;
                }
            }
            // Reached only if no exception escaped the loop; otherwise endTransaction rolls back
            // every insert of the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return created;
    }

    private boolean insert(SQLiteDatabase db, JSONObject params) {
        // Errors already in the list, from earlier entries of a batch, are counted so that only
        // those added here reject this geofence.
        int knownErrors = errors.size();
        for (String key : REQUIRED) {
            if (!params.has(key)) {
                errors.add("Geofence is missing " + key);
            }
        }
        // For example, params with only identifier and radius add two errors and return false.
        if (errors.size() > knownErrors) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("identifier", params.getString("identifier"));
            values.put("radius", params.getDouble("radius"));
            values.put("latitude", params.getDouble("latitude"));
            values.put("longitude", params.getDouble("longitude"));
            // Optional flags are stored as 1 or 0: entry and exit default to on, dwell to off, and
            // loiteringDelay to 0.
            values.put("notifyOnEntry", params.optBoolean("notifyOnEntry", true) ? 1 : 0);
            values.put("notifyOnExit", params.optBoolean("notifyOnExit", true) ? 1 : 0);
            values.put("notifyOnDwell", params.optBoolean("notifyOnDwell", false) ? 1 : 0);
            values.put("loiteringDelay", params.optInt("loiteringDelay", 0));
            JSONObject extras = params.optJSONObject("extras");
            // extras are kept as JSON text, or as SQL NULL when absent or not an object.
            values.put("extras", (extras != null) ? extras.toString() : null);
            // CONFLICT_REPLACE replaces a row that breaks a constraint instead of failing.
            // insertWithOnConflict returns -1 only on error, so any row id counts as success.
            return db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) > -1;
        } catch (JSONException e) {
            errors.add(e.getMessage());
            return false;
        }
    }

    public boolean destroy(String identifier) {
        // True only if at least one row with this identifier was deleted.
        return db().delete(TABLE, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        db().delete(TABLE, null, null);
    }

    /**
     * The geofences whose centre lies within radius metres of the given point, nearest first, at
     * most limit of them.
     */
    public List<TSGeofence> allWithinRadius(float radius, double latitude, double longitude, int limit) {
        // Half-sizes of the bounding box in degrees: for 1000 m at latitude 60, latDelta ≈
        // 0.00898, and with cos 60 = 0.5, lngDelta ≈ 0.01797.
        double latDelta = radius / METRES_PER_DEGREE;
        // The cosine is floored at 0.01, so near the poles, where it nears zero, the longitude
        // span stays finite at no more than radius / 1113.2 degrees.
        double lngDelta = radius / (METRES_PER_DEGREE * Math.max(Math.cos(Math.toRadians(latitude)), 0.01));
        String[] args = {
                String.valueOf(latitude - latDelta), String.valueOf(latitude + latDelta),
                String.valueOf(longitude - lngDelta), String.valueOf(longitude + lngDelta)
        };
        // One-slot output array for Location.distanceBetween, reused for every row.
        final float[] distance = new float[1];
        List<TSGeofence> result = new ArrayList<>();
        // Distances are kept per geofence for the sort. TSGeofence defines no equals or hashCode,
        // so each hydrated object is its own key.
        final Map<TSGeofence, Float> distances = new HashMap<>();
        Cursor c = db().query(TABLE, null, "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?", args, null, null, null);
        try {
            while (c.moveToNext()) {
                TSGeofence geofence = hydrate(c);
                Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, distance);
                // The box also holds corner points farther away than radius; this exact check
                // drops them.
                if (distance[0] <= radius) {
                    result.add(geofence);
                    distances.put(geofence, distance[0]);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if hydrate throws.
            c.close();
        }
        Collections.sort(result, new Comparator<TSGeofence>() {
            @Override
            public int compare(TSGeofence a, TSGeofence b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        // limit must not be negative. With limit 3 and five matches the three nearest come back,
        // and limit 0 gives an empty list; the copy detaches the result from the subList view.
        return new ArrayList<>(result.subList(0, Math.min(limit, result.size())));
    }

    private TSGeofence hydrate(Cursor c) {
        JSONObject extras = null;
        // Malformed extras text is reported to errors, and the geofence comes back with null
        // extras.
        String extrasText = c.getString(c.getColumnIndexOrThrow("extras"));
        if (extrasText != null) {
            try {
                extras = new JSONObject(extrasText);
            } catch (JSONException e) {
                errors.add(e.getMessage());
            }
        }
        return new TSGeofence(
                c.getString(c.getColumnIndexOrThrow("identifier")),
                c.getFloat(c.getColumnIndexOrThrow("radius")),
                c.getDouble(c.getColumnIndexOrThrow("latitude")),
                c.getDouble(c.getColumnIndexOrThrow("longitude")),
                c.getInt(c.getColumnIndexOrThrow("notifyOnEntry")) == 1,
                c.getInt(c.getColumnIndexOrThrow("notifyOnExit")) == 1,
                c.getInt(c.getColumnIndexOrThrow("notifyOnDwell")) == 1,
                c.getInt(c.getColumnIndexOrThrow("loiteringDelay")),
                extras);
    }
}
