/*
 * Wraps an Android Location at construction with a random UUID, a UTC timestamp from the fix time
 * and the moving state Settings reports at that moment. renderJson turns these into a JSON record
 * with a nested coords object.
 */
package com.dorbefen.locationmanager.location;

import android.location.Location;

import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location: the Android Location with its own uuid and UTC timestamp.
 */
public class TSLocation {
    private final Location location;
    private final String uuid;
    private final String timestamp;
    private final boolean isMoving;

    public TSLocation(Location location) {
        this.location = location;
        // A new UUID per instance, so wrapping the same Location twice yields two distinct
        // records.
        this.uuid = UUID.randomUUID().toString();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Fix time in milliseconds since the epoch: 0 renders as 1970-01-01T00:00:00.000Z,
        // whatever the device's time zone.
        this.timestamp = format.format(new Date(location.getTime()));
        // Captured now, so later changes to Settings do not alter this record.
        this.isMoving = Settings.getIsMoving();
    }

    public String getUUID() {
        return uuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public JSONObject renderJson() {
        JSONObject json = new JSONObject();
        try {
            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("speed", location.getSpeed());
            // The Location's bearing is written under the key heading.
            coords.put("heading", location.getBearing());
            coords.put("altitude", location.getAltitude());
            json.put("uuid", uuid);
            json.put("timestamp", timestamp);
            json.put("is_moving", isMoving);
            json.put("coords", coords);
        } catch (JSONException e) {
            // put throws for a non-finite number, such as a NaN altitude, and that surfaces here
            // as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
