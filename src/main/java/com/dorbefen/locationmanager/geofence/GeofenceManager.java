/*
 * Keeps only the stored geofences near the device registered with the Play services geofencing
 * API, swapping them as the device moves. onLocationChanged throttles incoming fixes to one
 * evaluation per proximity window unless the motion flag flips. evaluateLocation asks GeofenceDAO
 * for nearby geofences, unregisters active identifiers that are no longer nearby, and registers
 * new ones with a PendingIntent aimed at GeofenceService. activeIds records what is registered and
 * is locked on itself, as is the callback list. Adds and removes write to the DAO and then
 * schedule a debounced refresh that recounts geofences and reevaluates the last location in the
 * background; evaluation does nothing until start is called.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the maximum # of concurrent OS-level Geofence.
 */
public class GeofenceManager {

    private static String callbacksKey = TSGeofence.h(TSGeofence.i(""));
    /**
     * Cap on geofences fetched per evaluation through allWithinRadius, so one request registers at
     * most this many.
     */
    private static int maxResults = 100;
    private static GeofenceManager instance = null;

    /**
     * Lazily creates the single shared instance from the application context, which outlives any
     * Activity; later calls ignore both arguments and return the existing instance.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient apiClient) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext(), apiClient);
        }
        return instance;
    }

    private GoogleApiClient apiClient;
    private String identifier;
    private Context context;

    /// Minimum time in milliseconds between two location evaluations.
    private long proximityWindowMs;
    /// The Geofence-refresh debounce delay in milliseconds.
    private long refreshDelayMs;

    /**
     * The Handler binds to the looper of the thread that builds the manager; refreshTask is the
     * pending debounced refresh, or null when none is posted.
     */
    private Handler handler;
    private Runnable refreshTask;

    private static long minIntervalMs = 1000;

    /**
     * lastLocation is the newest fix received, kept even while not monitoring; lastLocationTime is
     * the fix time of the last real evaluation, null until the first one after stop, and drives
     * the debounce.
     */
    private Location lastLocation;
    private Long lastLocationTime;
    private PendingIntent pendingIntent;

    /// Last-known Geofence state.  A change of isMoving immediately reevaluates Geofence
    private int geofenceCount;
    private boolean monitoring;
    private boolean isMoving;
    /**
     * While false, the next evaluation reports every nearby geofence as changed, not just newly
     * registered ones.
     */
    private boolean evaluated;

    private ArrayList<String> ids = new ArrayList<>();
    private List<TSGeofencesChangeCallback> callbacks = new ArrayList<>();

    /**
     * Identifiers currently registered with the geofencing API; every access locks this list.
     */
    private List<String> activeIds;

    public GeofenceManager(Context context, GoogleApiClient apiClient) {
        this.context = context;
        this.apiClient = apiClient;

        // Handler() needs a Looper on the current thread, so the first getInstance call must run
        // on such a thread.
        handler = new Handler();
        proximityWindowMs = 30000;
        refreshDelayMs = 250;
        isMoving = false;
        monitoring = false;
        evaluated = false;

        // A count of zero makes onLocationChanged skip evaluation until a refresh recounts.
        geofenceCount = GeofenceDAO.getInstance(context).count();

        activeIds = new ArrayList<>();

        // The isRegistered check avoids the error EventBus raises when the same subscriber
        // registers twice.
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    /**
     * Runs on an EventBus background thread and reevaluates only when Settings reports a change
     * for the key taken from TSGeofence.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(TSGeofence.h(TSGeofence.i("")))) {
            evaluateLastLocation();
        }
    }

    /**
     * Clears activeIds without touching the API; evaluation starts with the next fix or
     * reevaluate, reporting the full nearby set.
     */
    public void start() {
        monitoring = true;
        evaluated = false;
        activeIds.clear();
    }
    /**
     * Nulling both location fields makes the first fix after a restart count as the first one, so
     * it is evaluated at once.
     */
    public void stop() {
        monitoring = false;
        lastLocation = null;
        lastLocationTime = null;
        stopMonitoring();
    }

    /**
     * reevaluate resets evaluated, so the new listener at once receives the full nearby set,
     * provided monitoring is on and a location is known.
     */
    public void addCallback(TSGeofencesChangeCallback callback) {
        synchronized(callbacks) {
            callbacks.add(callback);
        }
        reevaluate();
    }

    /**
     * Only a type matching the TSGeofence key selects the callback list. List.remove(Object)
     * yields Boolean.TRUE when the callback was present; otherwise null is returned.
     */
    public Object removeCallback(String type, Object callback) {
        List subscribers = null;
        if (TSGeofence.h(TSGeofence.i("")).equalsIgnoreCase(type)) {
            subscribers = callbacks;
        }
        if (subscribers == null) {
            return null;
        }
        synchronized(subscribers) {
            if ((subscribers != null) && subscribers.contains(callback)) {
                return subscribers.remove(callback);
            }
        }
        return null;
    }

    public void clearCallbacks() {
        synchronized(callbacks) {
            callbacks.clear();
        }
    }

    /**
     * Evaluates geofences for a new location, at most once per proximityWindowMs.
     * @param location
     * @param isMoving a change of this flag forces an immediate evaluation.
     */
    public void onLocationChanged(Location location, boolean isMoving) {
        // Only remembers the fix; lastLocationTime stays unchanged, so the debounce is unaffected.
        if (!monitoring || (geofenceCount == 0)) {
            lastLocation = location;
            return;
        }

        boolean motionStateChanged = (isMoving != this.isMoving);
        // Uses fix times, not wall time. Example with the 30000 ms window: last evaluation at
        // 100000, fix at 125000 gives 25000, which is skipped; fix at 130000 gives 30000, which is
        // evaluated.
        boolean outsideDebounceWindow = (lastLocationTime == null) || (location.getTime() - lastLocationTime >= proximityWindowMs);

        // Stored before evaluating so the next call compares against this state.
        this.isMoving = isMoving;

        if (!outsideDebounceWindow && !motionStateChanged) {
            if (lastLocation == null) {
                // Special case:  very first location since stop.  We need a location for comparison
                lastLocation = location;
                evaluateLocation(location);
            }
        } else {
            evaluateLocation(location);
        }

        // Recorded even when evaluation was skipped, so reevaluate and refresh use the freshest
        // fix.
        lastLocation = location;
    }

    /**
     * Clearing instance lets the next getInstance build a fresh manager.
     */
    public void destroy() {
        this.stop();
        apiClient = null;
        instance = null;

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    /**
     * The refresh is posted first but runs only after refreshDelayMs. If the identifier is already
     * registered, it is unregistered so the refresh registers the new definition. On failure the
     * DAO's validation errors are joined with no separator.
     */
    public void addGeofence(JSONObject params, final TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(this.context);
        scheduleRefresh();

        String identifier;

        if (dao.create(params)) {
            synchronized(activeIds) {
                try {
                    identifier = params.getString(TSGeofence.h(TSGeofence.i("")));
                    if (activeIds.contains(identifier)) {
                        List<String> removeList = new ArrayList<>();
                        removeList.add(identifier);
                        removeFromMonitoring(removeList);
                    }

                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()));
                }
            }

            callback.onSuccess();
        } else {
            StringBuffer sb = new StringBuffer();
            for (String validationError : dao.getErrors()) {
                sb.append(validationError);
            }
            callback.onFailure(sb.toString());
        }
    }
    /**
     * An empty array fails at once and schedules no refresh. Success needs only one saved
     * geofence; a JSONException ends the scan before removeFromMonitoring runs, yet success is
     * still reported.
     */
    public void addGeofences(JSONArray geofences, final TSCallback callback) {
        if (geofences.length() == 0) {
            callback.onFailure(TSGeofence.h(TSGeofence.i("")));
            return;
        }
        GeofenceDAO dao = GeofenceDAO.getInstance(this.context);

        if (dao.create(geofences) > 0) {
            try {
                JSONObject geofence;
                String identifier;
               List<String> removeList = new ArrayList<>();
                synchronized(activeIds) {
                    for (int i = 0; i < geofences.length(); i++) {
                        geofence = geofences.getJSONObject(i);
                        identifier = geofence.getString(TSGeofence.h(TSGeofence.i("")));
                        if (activeIds.contains(identifier)) {
                            removeList.add(identifier);
                        }
                    }
                }
                removeFromMonitoring(removeList);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            callback.onSuccess();
        } else {
            callback.onFailure(TSGeofence.h(TSGeofence.i("")));
        }
        scheduleRefresh();
    }
    /**
     * Nothing is unregistered here: the refresh evaluation finds the identifier missing from the
     * DAO results and removes it from activeIds and the API.
     */
    public void removeGeofence(String identifier, final TSCallback callback) {
        if (GeofenceDAO.getInstance(this.context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure(TSGeofence.h(TSGeofence.i("")) + identifier + TSGeofence.h(TSGeofence.i("")));
        }
        scheduleRefresh();
    }
    /**
     * An empty list deletes every geofence. An exception stops the loop, but earlier deletions
     * stay done.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(this.context);
        if (identifiers.size() == 0) {
            dao.destroyAll();
            callback.onSuccess();
        } else {
            try {
                for (String identifier : identifiers) {
                    dao.destroy(identifier);
                }
                callback.onSuccess();
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.onFailure(e.getMessage());
            }
        }
        scheduleRefresh();
    }

    public void reevaluate() {
        evaluated = false;
        evaluateLastLocation();
    }
    public void evaluateLastLocation() {
        if (lastLocation != null) {
            evaluateLocation(lastLocation);
        }
    }

    /**
     * Must run with a non-null apiClient; it calls the API directly.
     */
    private void evaluateLocation(Location location) {
        if (!monitoring) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.h(TSGeofence.i("")) ));
            return;
        }

        if (location == null) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.h(TSGeofence.i("")) ));
            return;
        }

        // Stamped here so every path, including refresh and reevaluate, restarts the debounce
        // window.
        lastLocationTime = location.getTime();

        List<TSGeofence> nearbyGeofences = GeofenceDAO.getInstance(this.context).allWithinRadius(Settings.getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), maxResults);

        List<String> removeList = new ArrayList<>();
        HashMap<String, TSGeofence> nearbyMap = new HashMap<>();
        for (TSGeofence geofence : nearbyGeofences) {
            nearbyMap.put(geofence.identifier, geofence);
        }

        List<TSGeofence> changeList = new ArrayList<>();
        // Before the first evaluation, every nearby geofence counts as a change.
        if (!evaluated) {
            for (TSGeofence geofence : nearbyGeofences) {
                changeList.add(geofence);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.h(TSGeofence.i("")) + nearbyGeofences.size() + TSGeofence.h(TSGeofence.i("")) + geofenceCount + TSGeofence.h(TSGeofence.i("")) + Settings.getGeofenceProximityRadius() + TSGeofence.h(TSGeofence.i("")) ));
        // Afterwards nearbyGeofences holds only unregistered geofences. Example: active {A,B},
        // nearby {B,C}: B stays, A goes to removeList, C gets registered. Removal works because
        // the map holds the same objects as the list.
        synchronized(activeIds) {
            for (String identifier : activeIds) {
                if (nearbyMap.containsKey(identifier)) {
                    // Geofence already exists.  Remove it from our list of updates.  This leaves only
                    // Geofence -not- being monitored
                    nearbyGeofences.remove(nearbyMap.get(identifier));
                    sb.append(TSLog.boxRow(TSGeofence.h(TSGeofence.i("")) + identifier));
                } else {
                    removeList.add(identifier);
                }
            }
        }

        if (removeList.size() > 0) {
            removeFromMonitoring(removeList);
        }
        if (nearbyGeofences.size() > 0) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            // With 0, a geofence registered while the device is already inside raises no enter
            // transition.
            if (Settings.getGeofenceInitialTriggerEntry()) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            } else {
                builder.setInitialTrigger(0);
            }
            for (TSGeofence geofence : nearbyGeofences) {
                // Avoids duplicates when changeList was prefilled for a first evaluation.
                if (!changeList.contains(geofence)) {
                    changeList.add(geofence);
                }
                synchronized(activeIds) {
                    activeIds.add(geofence.identifier);
                }
                // Debug logging.
                sb.append(TSLog.boxRow(TSGeofence.h(TSGeofence.i("")) + geofence.identifier));
                builder.addGeofence(geofence.build());
            }
            GeofencingRequest request = builder.build();
            Intent intent = new Intent(this.context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, so
            // stopMonitoring can remove all registrations through it.
            pendingIntent = PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                // A SecurityException, raised when location permission is missing, is logged and
                // not rethrown.
                LocationServices.GeofencingApi.addGeofences(apiClient, request, pendingIntent);
            } catch (SecurityException e) {
                TSLog.logger.error(TSLog.error(TSGeofence.h(TSGeofence.i("")) + e.getMessage()), e);
            }

        }
        sb.append(TSGeofence.h(TSGeofence.i("")));
        TSLog.logger.debug(sb.toString());
        evaluated = true;
        // Don't bother notifying unless there was a change
        if (((removeList.size() + changeList.size()) == 0) && (geofenceCount > 0)) { return; }

        // With zero stored geofences an empty event is still sent, so listeners learn that nothing
        // is monitored.
        notifyGeofencesChange(new GeofencesChangeEvent(changeList, removeList));
    }

    /**
     * The API call happens only with a connected client and a known PendingIntent; listeners
     * always get an empty event.
     */
    private void stopMonitoring() {
        synchronized(activeIds) {
            activeIds.clear();
        }
        if ((pendingIntent != null) && (apiClient != null) && apiClient.isConnected()) {
            TSLog.logger.debug(TSLog.off(TSGeofence.h(TSGeofence.i(""))) );
            LocationServices.GeofencingApi.removeGeofences(apiClient, pendingIntent);
            pendingIntent = null;
        }

        notifyGeofencesChange(new GeofencesChangeEvent());
    }

    /**
     * Unregisters by request identifier; an empty list makes no API call.
     */
    private void removeFromMonitoring(List<String> identifiers) {
        if (identifiers.size() > 0) {
            synchronized(activeIds) {
                activeIds.removeAll(identifiers);
            }
            LocationServices.GeofencingApi.removeGeofences(apiClient, identifiers);
        }
    }

    /**
     * Callbacks run on a snapshot outside the lock, so a callback may add or remove listeners. A
     * JSONException while serialising skips the broadcast but not the callbacks.
     */
    private void notifyGeofencesChange(GeofencesChangeEvent event) {
        Iterator<TSGeofencesChangeCallback> iterator;
        synchronized(callbacks) {
            iterator = new ArrayList<>(callbacks).iterator();
        }
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                iterator.next().onGeofencesChange(event);
            }
        }
        // Send broadcast.
        Intent intent = new Intent();
        intent.setAction(BackgroundGeolocation.getBroadcastAction(TSGeofence.h(TSGeofence.i("")) ));
        try {
            intent.putExtra(TSGeofence.h(TSGeofence.i("")), event.toJson().toString());
            this.context.sendBroadcast(intent);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(TSGeofence.h(TSGeofence.i("")) + intent.getAction() + TSGeofence.h(TSGeofence.i("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * The DAO query runs in an AsyncTask, off the handler's thread.
     */
    private class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            // On the handler's thread, so that a refresh scheduled meanwhile is not lost.
            if (refreshTask != null) {
                handler.removeCallbacks(refreshTask);
                refreshTask = null;
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void ...args) {

                    // Recounting after adds and removes can re-enable onLocationChanged when the
                    // count leaves zero.
                    geofenceCount = GeofenceDAO.getInstance(context).count();
                    if (monitoring && lastLocation != null) {
                        evaluateLocation(lastLocation);
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Debounce: three adds within 250 ms each cancel and repost the same runnable, so one refresh
     * runs 250 ms after the last.
     */
    private void scheduleRefresh() {
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        } else {
            refreshTask = new RefreshRunnable();
        }
        handler.postDelayed(refreshTask, refreshDelayMs);
    }

    private void stopTime() {}
}
