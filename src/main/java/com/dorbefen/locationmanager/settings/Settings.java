/*
 * Keeps a fixed, ordered table of typed settings with defaults, reads it from SharedPreferences
 * once and writes it back whole after every change. load resets each setting to its default and
 * then overlays the stored JSON through apply, the same path update uses for new config. Every
 * incoming value passes through coerce, so each setting holds the Java type its getter casts to.
 * The table, the set of changed names, the preferences handle and the loaded and valid flags are
 * static and shared by all callers. save stores nothing until a load, direct or through isValid or
 * update, has set preferences.
 */
package com.dorbefen.locationmanager.settings;

import static com.dorbefen.locationmanager.settings.Setting.ARRAY;
import static com.dorbefen.locationmanager.settings.Setting.BOOLEAN;
import static com.dorbefen.locationmanager.settings.Setting.DOUBLE;
import static com.dorbefen.locationmanager.settings.Setting.FLOAT;
import static com.dorbefen.locationmanager.settings.Setting.INTEGER;
import static com.dorbefen.locationmanager.settings.Setting.OBJECT;
import static com.dorbefen.locationmanager.settings.Setting.STRING;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin's configuration: one Setting per name, with its type as the Setting's id, persisted
 * as one JSON text in SharedPreferences. The type ids are Setting's type constants.
 */
public class Settings {
    /**
     * SharedPreferences file name and the key under which the whole configuration is kept as one
     * JSON text; LocationServiceTest writes to this same name and key directly.
     */
    private static final String PREFERENCES_NAME = "TSLocationManager";
    private static final String PREFERENCES_KEY = "config";

    /**
     * A LinkedHashMap, so load and getState walk the settings in the order define added them.
     */
    private static final Map<String, Setting> settings = new LinkedHashMap<>();
    /**
     * Names whose value apply changed since the last load or update cleared the set; set does not
     * add to it.
     */
    private static final Set<String> changes = new HashSet<>();
    private static SharedPreferences preferences;
    /**
     * loaded turns true at the end of the first load and is never reset; valid is false only when
     * the last load could not parse or cast the stored text.
     */
    private static boolean loaded = false;
    private static boolean valid = false;

    static {
        // Each setting's type is fixed here, and the getters below cast to the matching wrapper
        // type, so a type changed here must also be changed in its getter.
        define("enabled", BOOLEAN, false);
        define("isMoving", BOOLEAN, false);
        define("schedulerEnabled", BOOLEAN, false);
        define("autoSync", BOOLEAN, true);
        define("batchSync", BOOLEAN, false);
        define("debug", BOOLEAN, false);
        define("disableStopDetection", BOOLEAN, false);
        define("foregroundService", BOOLEAN, false);
        define("geofenceInitialTriggerEntry", BOOLEAN, true);
        define("startOnBoot", BOOLEAN, false);
        define("stopOnStationary", BOOLEAN, false);
        define("stopOnTerminate", BOOLEAN, true);
        define("heartbeatInterval", INTEGER, -1);
        define("maxBatchSize", INTEGER, -1);
        define("maxRecordsToPersist", INTEGER, -1);
        define("minimumActivityRecognitionConfidence", INTEGER, 75);
        define("notificationPriority", INTEGER, 0);
        define("stopAfterElapsedMinutes", INTEGER, 0);
        // The f suffix makes the default a Float, matching the (Float) cast in the getter; a plain
        // 1000 would box to Integer and that cast would throw.
        define("geofenceProximityRadius", FLOAT, 1000f);
        define("stationaryRadius", FLOAT, 25f);
        define("stopTimeout", DOUBLE, 5.0);
        define("url", STRING, "");
        define("httpMethod", STRING, "POST");
        define("httpRootProperty", STRING, "location");
        define("locationsOrderDirection", STRING, "ASC");
        define("notificationTitle", STRING, "");
        define("notificationText", STRING, "");
        define("notificationColor", STRING, "");
        define("notificationSmallIcon", STRING, "");
        define("notificationLargeIcon", STRING, "");
        define("triggerActivities", STRING, "in_vehicle, on_bicycle, on_foot, running, walking");
        // OBJECT and ARRAY settings hold JSONObject and JSONArray values, so getState nests them
        // as JSON rather than as quoted text.
        define("headers", OBJECT, new JSONObject());
        define("params", OBJECT, new JSONObject());
        define("schedule", ARRAY, new JSONArray());
    }

    /**
     * A second define with an existing name replaces that Setting but keeps its first position in
     * the LinkedHashMap.
     */
    private static void define(String name, int type, Object defaultValue) {
        settings.put(name, new Setting(name, type, defaultValue));
    }

    /**
     * Reads the stored configuration; settings it does not hold keep their defaults. A stored
     * text that can't be read leaves the settings invalid.
     */
    public static synchronized void load(Context context) {
        // Takes the application context, so the cached preferences handle holds no Activity or
        // Service that was passed in.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults are restored first, so a key missing from the stored text falls back to its
        // default instead of keeping a value from an earlier load or set.
        for (Setting setting : settings.values()) {
            setting.setCurrent(setting.defaultValue);
        }
        // Cleared before apply, so after load changed(name) is true for exactly the stored keys
        // that differ from their default; e.g. a stored stationaryRadius of 50 gives "50.0"
        // against "25.0" and is recorded.
        changes.clear();
        // Set before parsing, and only the catch below turns it false, so having no stored text
        // counts as valid.
        valid = true;
        String stored = preferences.getString(PREFERENCES_KEY, null);
        if (stored != null) {
            try {
                // A ClassCastException from coerce stops apply partway: a stored debug of "yes"
                // throws on the Boolean cast, while keys iterated before it keep their stored
                // values and the rest keep defaults.
                apply(new JSONObject(stored));
            } catch (JSONException | ClassCastException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                valid = false;
            }
        }
        // Set even when reading failed, so isValid and update never retry; only an explicit load
        // reads the preferences again.
        loaded = true;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /** Loads the settings if need be; true when the stored configuration could be read. */
    public static synchronized boolean isValid(Context context) {
        // The first call loads; later calls only report the outcome of the last load.
        if (!loaded) {
            load(context);
        }
        return valid;
    }

    /**
     * Applies the known keys of config, stores the result and, when any value changed, posts a
     * ConfigChangeEvent. changed(name) then tells whether the named setting changed.
     */
    public static void update(Context context, JSONObject config) throws JSONException {
        // Holds the class lock, the same one the static synchronized load, isValid and set take,
        // so they cannot interleave with the apply and save here.
        synchronized (Settings.class) {
            if (!loaded) {
                load(context);
            }
            // Cleared on each update, so changed(name) reflects only this call's config.
            changes.clear();
            // If apply throws, save is skipped, but settings applied before the failing key stay
            // changed in memory.
            apply(config);
            save();
        }
        // Posted after the lock is released; an update that only repeats the current values leaves
        // changes empty and posts nothing.
        if (!changes.isEmpty()) {
            EventBus.getDefault().post(new ConfigChangeEvent(context));
        }
    }

    private static void apply(JSONObject config) throws JSONException {
        // Only keys present in config are touched; every other setting keeps its current value.
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Setting setting = settings.get(key);
            if (setting == null) {
                // Unknown keys are logged and skipped, so the remaining keys still apply.
                TSLog.logger.warn(TSLog.warn("Unknown setting: " + key));
                continue;
            }
            Object value = coerce(setting.id, config.get(key));
            // Compares the text forms, so numbers match across boxed types: a stopTimeout given as
            // 5 is coerced to 5.0, prints "5.0" like the default, and nothing is recorded.
            if (!String.valueOf(value).equals(String.valueOf(setting.getCurrent()))) {
                setting.setCurrent(value);
                changes.add(key);
            }
        }
    }

    /**
     * Converts a raw JSON value to the setting's Java type. A value of the wrong kind throws
     * ClassCastException, such as text for a BOOLEAN. Numbers are narrowed, so a heartbeatInterval
     * of 60.9 becomes 60.
     */
    private static Object coerce(int type, Object value) throws JSONException {
        switch (type) {
            case BOOLEAN:
                return (Boolean) value;
            case INTEGER:
                return ((Number) value).intValue();
            case FLOAT:
                return ((Number) value).floatValue();
            case DOUBLE:
                return ((Number) value).doubleValue();
            case OBJECT:
                // Text is parsed as JSON, so headers given as a string holding a JSON object is
                // stored as that object; text that is not an object throws JSONException.
                return (value instanceof JSONObject) ? value : new JSONObject(value.toString());
            case ARRAY:
                return (value instanceof JSONArray) ? value : new JSONArray(value.toString());
            default:
                // STRING and any other type id take the value's text, so a number given for url is
                // stored as its decimal text.
                return value.toString();
        }
    }

    /**
     * Does nothing until a load has set preferences. SharedPreferences.Editor.apply writes to disk
     * asynchronously, while the in-memory preferences update at once.
     */
    private static void save() {
        if (preferences != null) {
            preferences.edit().putString(PREFERENCES_KEY, getState().toString()).apply();
        }
    }

    /**
     * Updates one setting and stores the whole state, but records nothing in changes and posts no
     * ConfigChangeEvent. A name not defined above makes settings.get return null and throws
     * NullPointerException.
     */
    private static synchronized void set(String name, Object value) {
        settings.get(name).setCurrent(value);
        save();
    }

    /**
     * Returns the value as held; the typed getters' casts succeed only because the defaults and
     * coerce keep each setting's Java type.
     */
    private static Object get(String name) {
        return settings.get(name).getCurrent();
    }

    /**
     * Not synchronized, and meaningful only after a load or update, since each one clears the set
     * first.
     */
    public static boolean changed(String name) {
        return changes.contains(name);
    }

    /**
     * Builds a new object on each call, in definition order; save writes exactly this text and
     * load reads it back.
     */
    public static JSONObject getState() {
        JSONObject state = new JSONObject();
        try {
            for (Setting setting : settings.values()) {
                state.put(setting.name, setting.getCurrent());
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so save and print need no checked handling.
            throw new IllegalStateException(e);
        }
        return state;
    }

    public static void print() {
        TSLog.logger.info(TSLog.header("Settings") + getState());
    }

    /**
     * Stored at once through set, without a ConfigChangeEvent.
     */
    public static void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public static void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public static void setSchedulerEnabled(boolean enabled) {
        set("schedulerEnabled", enabled);
    }

    /**
     * Each cast must match the type given to define, or the call throws ClassCastException.
     */
    public static boolean getEnabled() { return (Boolean) get("enabled"); }
    public static boolean getIsMoving() { return (Boolean) get("isMoving"); }
    public static boolean getSchedulerEnabled() { return (Boolean) get("schedulerEnabled"); }
    public static boolean getAutoSync() { return (Boolean) get("autoSync"); }
    public static boolean getBatchSync() { return (Boolean) get("batchSync"); }
    public static boolean getDebug() { return (Boolean) get("debug"); }
    public static boolean getDisableStopDetection() { return (Boolean) get("disableStopDetection"); }
    public static boolean getForegroundService() { return (Boolean) get("foregroundService"); }
    public static boolean getGeofenceInitialTriggerEntry() { return (Boolean) get("geofenceInitialTriggerEntry"); }
    public static boolean getStartOnBoot() { return (Boolean) get("startOnBoot"); }
    public static boolean getStopOnStationary() { return (Boolean) get("stopOnStationary"); }
    public static boolean getStopOnTerminate() { return (Boolean) get("stopOnTerminate"); }
    public static int getHeartbeatInterval() { return (Integer) get("heartbeatInterval"); }
    public static int getMaxBatchSize() { return (Integer) get("maxBatchSize"); }
    public static int getMaxRecordsToPersist() { return (Integer) get("maxRecordsToPersist"); }
    public static int getMinimumActivityRecognitionConfidence() { return (Integer) get("minimumActivityRecognitionConfidence"); }
    public static int getNotificationPriority() { return (Integer) get("notificationPriority"); }
    public static int getStopAfterElapsedMinutes() { return (Integer) get("stopAfterElapsedMinutes"); }
    public static float getGeofenceProximityRadius() { return (Float) get("geofenceProximityRadius"); }
    public static float getStationaryRadius() { return (Float) get("stationaryRadius"); }
    public static double getStopTimeout() { return (Double) get("stopTimeout"); }
    public static String getUrl() { return (String) get("url"); }
    public static String getHttpMethod() { return (String) get("httpMethod"); }
    public static String getHttpRootProperty() { return (String) get("httpRootProperty"); }
    public static String getLocationsOrderDirection() { return (String) get("locationsOrderDirection"); }
    public static String getNotificationTitle() { return (String) get("notificationTitle"); }
    public static String getNotificationText() { return (String) get("notificationText"); }
    public static String getNotificationColor() { return (String) get("notificationColor"); }
    public static String getNotificationSmallIcon() { return (String) get("notificationSmallIcon"); }
    public static String getNotificationLargeIcon() { return (String) get("notificationLargeIcon"); }
    public static JSONObject getHeaders() { return (JSONObject) get("headers"); }
    public static JSONObject getParams() { return (JSONObject) get("params"); }
    public static JSONArray getSchedule() { return (JSONArray) get("schedule"); }

    /** The activity types, named in the triggerActivities setting, that mean the device moves. */
    public static List<Integer> getTriggerActivities() {
        // Splits on commas and trims each piece, so the default text gives five lookups in its
        // listed order, " on_bicycle" being looked up as "on_bicycle"; a name listed twice is
        // added twice.
        List<Integer> types = new ArrayList<>();
        for (String name : ((String) get("triggerActivities")).split(",")) {
            types.add(JsonUtils.typeFromName(name.trim()));
        }
        return types;
    }
}
