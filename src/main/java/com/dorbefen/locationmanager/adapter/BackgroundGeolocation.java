/*
 * Keeps one process-wide instance built on the application context. Its constructor wires up
 * Settings, the log, HttpService, EventBus and a GoogleApiClient, and the client's connection is
 * announced as a GooglePlayServicesConnectedEvent. The location manager, the lazily made
 * GeofenceManager and the activity-recognition PendingIntent all use that client, and
 * onDestroyService tears them down in turn. getInstance raises the main-activity flag and an
 * ActivityDestroyed event lowers it.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The app's entry to the plugin. getInstance loads the Settings, sets up the log, starts the HTTP
 * service, connects the GoogleApiClient and posts location provider changes; the instance then
 * serves the services and managers that the plugin's parts share.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks {
    private static final String ACTION_PREFIX = "com.dorbefen.locationmanager.event.";
    /**
     * Detection interval handed to requestActivityUpdates, in milliseconds: 10000 is ten seconds.
     */
    private static final long ACTIVITY_RECOGNITION_INTERVAL_MS = 10000;
    /**
     * Length in milliseconds of each debugTone.
     */
    private static final int TONE_DURATION_MS = 1000;

    /**
     * Created once by getInstance and kept for the life of the process; guarded by the class lock
     * of the synchronized static methods.
     */
    private static BackgroundGeolocation instance = null;
    /**
     * Independent of instance: getLocationDAO can create it without getInstance ever having run.
     */
    private static SQLiteLocationDAO locationDAO = null;

    /**
     * Always the application context, because getInstance passes getApplicationContext, so the
     * long-lived singleton holds no Activity.
     */
    private final Context context;
    private final GoogleApiClient googleApiClient;
    private final TSLocationManager locationManager;
    /**
     * Null until getGeofenceManager is first called; onDestroyService stops it only when set.
     */
    private GeofenceManager geofenceManager;
    /**
     * Set by requestActivityUpdates and cleared by onDestroyService, which uses it to remove the
     * same request.
     */
    private PendingIntent activityUpdatesIntent;
    /**
     * True once any getInstance call carried ACTION_MAIN; only an ActivityDestroyed event resets
     * it.
     */
    private boolean mainActivityActive;

    /**
     * The app's main activity passes its own intent; a receiver or service passes the intent it
     * was started with.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        // intent must not be null, since its action is read on every call. Any action other than
        // ACTION_MAIN leaves the flag as it was, so a boot receiver's intent neither raises nor
        // clears it.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            instance.mainActivityActive = true;
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        Settings.load(context);
        TSLog.init(context);
        HttpService.getInstance(context);
        // Registered here so that onActivityDestroyed receives ActivityDestroyed posts from the
        // start.
        EventBus.getDefault().register(this);
        // This instance is the connection callback, so onConnected runs once connect() below
        // succeeds.
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).build();
        // Built before connect(), so the manager, which registers itself on EventBus in its
        // constructor, already exists when the connection is announced.
        locationManager = new TSLocationManager(context, googleApiClient);
        googleApiClient.connect();
        // The receiver is registered on the application context and kept for the life of the
        // process; it runs for every PROVIDERS_CHANGED broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Enabled if either provider is on: GPS off with network on still posts true, and
                // only both off posts false.
                boolean enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                EventBus.getDefault().post(new LocationProviderChangeEvent(enabled));
            }
        }, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    /**
     * Lazily created on the first call with the application context; later calls return the same
     * DAO whatever context they pass.
     */
    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    /** The action of the broadcast that tells the app of the given event. */
    public static String getBroadcastAction(String event) {
        // No separator is added: event "heartbeat" gives ACTION_PREFIX followed directly by
        // "heartbeat".
        return ACTION_PREFIX + event;
    }

    /** Plays the given ToneGenerator tone when debug is on. */
    public static void debugTone(int tone) {
        // A new ToneGenerator at full notification volume is made on each call; nothing plays when
        // debug is off.
        if (Settings.getDebug()) {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(tone, TONE_DURATION_MS);
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public TSLocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Lazily fetched from GeofenceManager.getInstance with this instance's client; synchronized so
     * two threads cannot race the null check.
     */
    public synchronized GeofenceManager getGeofenceManager() {
        if (geofenceManager == null) {
            geofenceManager = GeofenceManager.getInstance(context, googleApiClient);
        }
        return geofenceManager;
    }

    public boolean isMainActivityActive() {
        return mainActivityActive;
    }

    public synchronized void requestActivityUpdates() {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT refers to the same PendingIntent on every call.
        activityUpdatesIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, ACTIVITY_RECOGNITION_INTERVAL_MS, activityUpdatesIntent);
    }

    /** Stops what the tracking service started: activity and location updates, geofencing. */
    public synchronized void onDestroyService() {
        // Removes activity updates only if requestActivityUpdates ran since the last destroy;
        // clearing the field makes a second call skip this step.
        if (activityUpdatesIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityUpdatesIntent);
            activityUpdatesIntent = null;
        }
        // Only continuous updates stop here; pending single position requests keep their own
        // PendingIntents.
        locationManager.stopUpdatingLocation();
        if (geofenceManager != null) {
            geofenceManager.stop();
        }
    }

    public void startOnBoot() {
        // Starts BackgroundGeolocationService with a plain intent carrying no extras.
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    public void startSchedule() {
        TSScheduleManager.getInstance().start(context);
    }

    @Subscribe
    public void onActivityDestroyed(ActivityDestroyed event) {
        // Reached through EventBus because the constructor registered this instance; any
        // ActivityDestroyed post clears the flag.
        mainActivityActive = false;
    }

    /** Asks the tracking service to switch between moving and stationary. */
    public static class ChangePaceTask {
        /**
         * Boxed Boolean kept as passed; the getter returns it as is, null included.
         */
        private final Boolean isMoving;
        private final TSCallback callback;

        public ChangePaceTask(Boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public Boolean getIsMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    /** Posted by the app when its main activity is destroyed. */
    public static class ActivityDestroyed {
    }
}
