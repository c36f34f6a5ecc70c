/*
 * Handles intents fired by location requests and alarms on the IntentService worker thread and
 * turns them into EventBus posts. When Settings are not loaded, onHandleIntent cancels the
 * PendingIntent or alarm matching the incoming intent so it stops firing, then stops the service.
 * It also stops when Settings are invalid. Otherwise the action picks a handler: onLocation adds
 * battery data from getMetaData and a random id to each fix, then posts a SingleLocationResult, a
 * WatchPositionResult or the raw LocationResult. onHeartbeat and onStopTimeout post their events
 * only while tracking is enabled.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * LocationService
 * Handles fired PendingIntents for locations, heartbeat and stop-timeout.
 */
public class LocationService extends IntentService {
    private static final String TAG = Constants.decodeStringFallback(Constants.decodeString(""));
    private final static float MINIMUM_ACCURACY = 1000.0f;

    public static final String EVENT_LOCATION = Constants.decodeStringFallback(Constants.decodeString(""));
    public static final String EVENT_STOP_TIMEOUT = Constants.decodeStringFallback(Constants.decodeString(""));
    public static final String EVENT_HEARTBEAT = Constants.decodeStringFallback(Constants.decodeString(""));

    public static final String EVENT_WATCH_POSITION = Constants.decodeStringFallback(Constants.decodeString(""));

    /**
     * These request codes identify the PendingIntents. The same value must be used when rebuilding
     * an intent in order to cancel it, as onHandleIntent does below.
     */
    public static final int LOCATION_REQUEST_CODE = 1;
    public static final int HEARTBEAT_REQUEST_CODE = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(Constants.decodeStringFallback(Constants.decodeString("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(Constants.decodeStringFallback(Constants.decodeString(""))));

            // Stays 0 when no known action matches, and then nothing is cancelled.
            int requestCode = 0;
            if (action.toLowerCase().contains(Constants.decodeStringFallback(Constants.decodeString("")))) {
                // The request code, when present, is the second part of the split action.
                String[] split = action.split(Constants.decodeStringFallback(Constants.decodeString("")));
                if (split.length > 1) {
                    // Integer.valueOf throws NumberFormatException if the second part is not
                    // numeric. An action without a second part falls back to
                    // LOCATION_REQUEST_CODE, 1.
                    requestCode = Integer.valueOf(split[1]);
                } else {
                    requestCode = LOCATION_REQUEST_CODE;
                }

                // Rebuilding a PendingIntent with the same request code and an equal intent yields
                // the one already registered, so cancel() stops further deliveries to this
                // service.
                PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent.cancel();
            } else {
                if (action.equalsIgnoreCase(Constants.decodeStringFallback(Constants.decodeString("")))) {
                    requestCode = WATCH_POSITION_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(Constants.decodeStringFallback(Constants.decodeString("")))) {
                    requestCode = STOP_TIMEOUT_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(Constants.decodeStringFallback(Constants.decodeString("")))) {
                    requestCode = HEARTBEAT_REQUEST_CODE;
                }
                if (requestCode > 0) {
                    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // AlarmManager.cancel removes any alarm whose PendingIntent matches, so the
                    // watch, stop-timeout or heartbeat alarm does not fire again.
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decodeStringFallback(Constants.decodeString("")));
                    alarmManager.cancel(pendingIntent);
                }
            }
            // The service stops after cancelling, and the intent itself is never processed.
            stopSelf();
            return;
        }

        if (!Settings.isValid(getApplicationContext())) {
            this.stopSelf();
            return;
        }

        // The contains test runs before the exact matches, so actions carrying an appended request
        // code still reach onLocation. The first exact match also routes to onLocation, and an
        // action matching none of the tests does nothing.
        if (action.toLowerCase().contains(Constants.decodeStringFallback(Constants.decodeString("")))) {
            this.onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.decodeStringFallback(Constants.decodeString("")))) {
            this.onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.decodeStringFallback(Constants.decodeString("")))) {
            this.onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(Constants.decodeStringFallback(Constants.decodeString("")))) {
            this.onHeartbeat(intent);
        }
    }

    /**
     * Same as in the activity service: an event with no subscriber makes the service log a warning
     * and stop itself.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decodeStringFallback(Constants.decodeString(""))));
        this.stopSelf();
    }

    /**
     * Handles a location result delivered by intent.
     */
    private void onLocation(Intent intent) {
        // Availability is only logged. It does not affect whether locations are posted.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(Constants.decodeStringFallback(Constants.decodeString("")) + locationAvailability.isLocationAvailable()));
        }
        if (LocationResult.hasResult(intent)) {
            StringBuffer msg = new StringBuffer();
            msg.append(TSLog.header(Constants.decodeStringFallback(Constants.decodeString("")) + intent.getAction()));

            // A request code may be appended to the action.
            Integer requestCode = null;
            // requestCode stays null when the action is null or has no second part, and a null
            // code selects the watch or plain posting path below.
            String action = intent.getAction();

            if (action != null) {
                String[] split = action.split(Constants.decodeStringFallback(Constants.decodeString("")));
                if (split.length > 1) {
                    requestCode = Integer.valueOf(split[1]);
                }
            }

            LocationResult result = LocationResult.extractResult(intent);

            // Battery data is read once per intent and shared by every location in the batch.
            Bundle metaData = getMetaData(this);
            float batteryLevel = metaData.getFloat(Constants.decodeStringFallback(Constants.decodeString("")));
            boolean batteryIsCharging = metaData.getBoolean(Constants.decodeStringFallback(Constants.decodeString("")));
            List<Location> locations = result.getLocations();

            for (Location location : locations) {
                // Age is the absolute gap in milliseconds between now and the fix time. For
                // example, now 10,000 and fix 8,500 gives 1,500. It is only used in the log row.
                long age = Math.abs(System.currentTimeMillis() - location.getTime());

                Bundle extras = location.getExtras();
                // A location may carry no extras, so a new Bundle is created here and attached by
                // setExtras below.
                if (extras == null) {
                    extras = new Bundle();
                }
                if (requestCode != null) {
                    // Tag each location with the request code it answers.
                    extras.putInt(Constants.decodeStringFallback(Constants.decodeString("")), requestCode);
                }
                extras.putFloat(Constants.decodeStringFallback(Constants.decodeString("")), batteryLevel);
                extras.putBoolean(Constants.decodeStringFallback(Constants.decodeString("")), batteryIsCharging);
                // Each location gets its own random UUID, so fixes within one batch can be told
                // apart.
                extras.putString(Constants.decodeStringFallback(Constants.decodeString("")), UUID.randomUUID().toString());

                msg.append(TSLog.boxRow(Constants.decodeStringFallback(Constants.decodeString("")) + location.toString() + Constants.decodeStringFallback(Constants.decodeString("")) + age + Constants.decodeStringFallback(Constants.decodeString(""))));

                // setExtras is needed because a newly created Bundle is not yet attached to the
                // location.
                location.setExtras(extras);
            }
            TSLog.logger.debug(msg.toString());
            // A request code marks a one-off request, so only the last location is sent, as a
            // SingleLocationResult. Without a code, one specific action yields a
            // WatchPositionResult, also holding only the last location. Any other action posts the
            // whole LocationResult, so listeners see every enriched fix.
            if (requestCode != null) {
                EventBus.getDefault().post(new SingleLocationResult(requestCode, result.getLastLocation()));
            } else {
                if (Constants.decodeStringFallback(Constants.decodeString("")).equalsIgnoreCase(action)) {
                    EventBus.getDefault().post(new WatchPositionResult(result.getLastLocation()));
                } else {
                    EventBus.getDefault().post(result);
                }
            }
        }
    }

    /**
     * Builds the metadata bundle attached to each location.
     */
    public static Bundle getMetaData(Context context) {
        Bundle data = new Bundle();
        // The defaults, -1 and false, are kept when no matching broadcast exists or it lacks the
        // checked extra.
        float batteryLevel = -1;
        boolean isCharging = false;
        // registerReceiver with a null receiver registers nothing and returns the latest sticky
        // broadcast for the filter, or null.
        Intent intent = context.registerReceiver(null, new IntentFilter(Constants.decodeStringFallback(Constants.decodeString(""))));
        if ((intent != null) && intent.hasExtra(Constants.decodeStringFallback(Constants.decodeString("")))) {
            int level = intent.getIntExtra(Constants.decodeStringFallback(Constants.decodeString("")), -1);
            int scale = intent.getIntExtra(Constants.decodeStringFallback(Constants.decodeString("")), -1);
            // The level becomes a fraction of the scale: level 45 on scale 100 gives 0.45. A
            // missing extra leaves its -1 default in the division.
            batteryLevel = level / (float) scale;
            int status = intent.getIntExtra(Constants.decodeStringFallback(Constants.decodeString("")), -1);
            // Both the charging and the full status count as charging.
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        data.putFloat(Constants.decodeStringFallback(Constants.decodeString("")), batteryLevel);
        data.putBoolean(Constants.decodeStringFallback(Constants.decodeString("")), isCharging);

        return data;
    }
    /**
     * Posts a HeartbeatEvent for listeners on the EventBus. When tracking is disabled in Settings,
     * it stops the service instead.
     */
    private void onHeartbeat(Intent intent) {
        if (!Settings.getEnabled()) {
            this.stopSelf();
            return;
        }
        TSLog.logger.debug(Constants.decodeStringFallback(Constants.decodeString("")));

        EventBus.getDefault().post(new HeartbeatEvent());
    }

    /*
     * Posts a StopTimeoutEvent while tracking is enabled.
     */
    private void onStopTimeout(Intent intent) {
        // Same enabled check as onHeartbeat, so a stop timeout that arrives after tracking was
        // disabled is dropped and the service stops.
        if (!Settings.getEnabled()) {
            this.stopSelf();
            return;
        }

        TSLog.logger.debug("");

        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
