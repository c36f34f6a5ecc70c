/*
 * Shared JSON and activity-type helpers. Every string here, including the eight public key
 * constants, comes from passing a literal through decipher and then Sensors.decode. merge copies
 * two objects' entries into a fresh object. typeFromName and nameForType translate between
 * activity names and DetectedActivity type codes. The helpers keep no state, and the name lookups
 * decode their comparison strings again on every call.
 */
package com.dorbefen.locationmanager.util;

import com.google.android.gms.location.DetectedActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Each key is computed once, when the class initialises, through the same decipher-then-decode
     * chain used everywhere in this class.
     */
    public static final String PRIMARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String SECONDARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String TERTIARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String QUATERNARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String QUINARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String SENARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String SEPTENARY_KEY = Sensors.decode(TemplateRenderer.decipher(""));
    public static final String OCTAL_KEY = Sensors.decode(TemplateRenderer.decipher(""));

    /**
     * obj2's entries are written after obj1's, so on a duplicate key obj2 wins: merging {"a":1}
     * with {"a":2} gives {"a":2}. Neither input is modified, and a null argument fails at
     * json.keys() with a NullPointerException.
     */
    public static JSONObject merge(JSONObject obj1, JSONObject obj2) throws JSONException {
        JSONObject result = new JSONObject();
        for (JSONObject json : new JSONObject[]{obj1, obj2}) {
            Iterator<String> iterator = json.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                result.put(key, json.get(key));
            }
        }

        return result;
    }

    /**
     * Tests name against the decoded candidates in a fixed order and returns the first match. A
     * name matching none falls through to UNKNOWN, so despite the Integer return type the result
     * is never null. A null name throws a NullPointerException at the first equals.
     */
    public static Integer typeFromName(String name) {
        if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return DetectedActivity.IN_VEHICLE;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return DetectedActivity.ON_BICYCLE;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return DetectedActivity.ON_FOOT;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return DetectedActivity.RUNNING;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return DetectedActivity.WALKING;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return DetectedActivity.STILL;
        } else if (name.equals(Sensors.decode(TemplateRenderer.decipher("")))) {
            return DetectedActivity.UNKNOWN;
        } else {
            // The last candidate maps to TILTING; anything else gets UNKNOWN, the same code the
            // seventh comparison returns.
            return name.equals(Sensors.decode(TemplateRenderer.decipher(""))) ? DetectedActivity.TILTING : DetectedActivity.UNKNOWN;
        }
    }

    /**
     * Reverse of typeFromName: each listed DetectedActivity code selects one decoded name, and any
     * other int falls to the default branch's string.
     */
    public static String nameForType(int type) {
        String name;
        switch(type) {
            case DetectedActivity.IN_VEHICLE:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case DetectedActivity.ON_BICYCLE:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case DetectedActivity.ON_FOOT:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case DetectedActivity.STILL:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case DetectedActivity.UNKNOWN:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case DetectedActivity.TILTING:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case DetectedActivity.WALKING:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            case DetectedActivity.RUNNING:
                name = Sensors.decode(TemplateRenderer.decipher(""));
                break;
            default:
                name = Sensors.decode(TemplateRenderer.decipher(""));
        }

        return name;
    }
}
