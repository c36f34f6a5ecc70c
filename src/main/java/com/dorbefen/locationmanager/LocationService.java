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
    private static final String TAG = Constants.a(Constants.m(""));
    private final static float MINIMUM_ACCURACY = 1000.0f;

    public static final String EVENT_LOCATION = Constants.a(Constants.m(""));
    public static final String EVENT_STOP_TIMEOUT = Constants.a(Constants.m(""));
    public static final String EVENT_HEARTBEAT = Constants.a(Constants.m(""));

    public static final String EVENT_WATCH_POSITION = Constants.a(Constants.m(""));

    public static final int LOCATION_REQUEST_CODE = 1;
    public static final int HEARTBEAT_REQUEST_CODE = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    public LocationService() {
        super(Constants.a(Constants.m("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(Constants.a(Constants.m(""))));

            int requestCode = 0;
            if (action.toLowerCase().contains(Constants.a(Constants.m("")))) {
                // The request code, when present, is the second part of the split action.
                String[] split = action.split(Constants.a(Constants.m("")));
                if (split.length > 1) {
                    requestCode = Integer.valueOf(split[1]);
                } else {
                    requestCode = LOCATION_REQUEST_CODE;
                }

                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                pendingIntent.cancel();
            } else {
                if (action.equalsIgnoreCase(Constants.a(Constants.m("")))) {
                    requestCode = WATCH_POSITION_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(Constants.a(Constants.m("")))) {
                    requestCode = STOP_TIMEOUT_REQUEST_CODE;
                } else if (action.equalsIgnoreCase(Constants.a(Constants.m("")))) {
                    requestCode = HEARTBEAT_REQUEST_CODE;
                }
                if (requestCode > 0) {
                    PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.a(Constants.m("")));
                    alarmManager.cancel(pendingIntent);
                }
            }
            stopSelf();
            return;
        }

        if (!Settings.isValid(getApplicationContext())) {
            this.stopSelf();
        }

        if (action.toLowerCase().contains(Constants.a(Constants.m("")))) {
            this.onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.a(Constants.m("")))) {
            this.onLocation(intent);
        } else if (action.equalsIgnoreCase(Constants.a(Constants.m("")))) {
            this.onStopTimeout(intent);
        } else if (action.equalsIgnoreCase(Constants.a(Constants.m("")))) {
            this.onHeartbeat(intent);
        }
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.a(Constants.m(""))));
        this.stopSelf();
    }

    /**
     * Handles a location result delivered by intent.
     */
    private void onLocation(Intent intent) {
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(Constants.a(Constants.m("")) + locationAvailability.isLocationAvailable()));
        }
        if (LocationResult.hasResult(intent)) {
            StringBuffer msg = new StringBuffer();
            msg.append(TSLog.header(Constants.a(Constants.m("")) + intent.getAction()));

            // A request code may be appended to the action.
            Integer requestCode = null;
            String action = intent.getAction();

            if (action != null) {
                String[] split = action.split(Constants.a(Constants.m("")));
                if (split.length > 1) {
                    requestCode = Integer.valueOf(split[1]);
                }
            }

            LocationResult result = LocationResult.extractResult(intent);

            Bundle metaData = getMetaData(this);
            Float batteryLevel = metaData.getFloat(Constants.a(Constants.m("")));
            Boolean batteryIsCharging = metaData.getBoolean(Constants.a(Constants.m("")));
            List<Location> locations = result.getLocations();

            for (Location location : locations) {
                long age = Math.abs(System.currentTimeMillis() - location.getTime());

                Bundle extras = location.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                if (requestCode != null) {
                    // Tag each location with the request code it answers.
                    extras.putInt(Constants.a(Constants.m("")), requestCode);
                }
                extras.putFloat(Constants.a(Constants.m("")), batteryLevel);
                extras.putBoolean(Constants.a(Constants.m("")), batteryIsCharging);
                extras.putString(Constants.a(Constants.m("")), UUID.randomUUID().toString());

                msg.append(TSLog.boxRow(Constants.a(Constants.m("")) + location.toString() + Constants.a(Constants.m("")) + age + Constants.a(Constants.m(""))));

                location.setExtras(extras);
            }
            TSLog.logger.debug(msg.toString());
            if (requestCode != null) {
                EventBus.getDefault().post(new SingleLocationResult(requestCode, result.getLastLocation()));
            } else {
                if (Constants.a(Constants.m("")).equalsIgnoreCase(action)) {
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
        float batteryLevel = -1;
        boolean isCharging = false;
        Intent intent = context.registerReceiver(null, new IntentFilter(Constants.a(Constants.m(""))));
        if ((intent != null) && intent.hasExtra(Constants.a(Constants.m("")))) {
            int level = intent.getIntExtra(Constants.a(Constants.m("")), -1);
            int scale = intent.getIntExtra(Constants.a(Constants.m("")), -1);
            batteryLevel = level / (float) scale;
            int status = intent.getIntExtra(Constants.a(Constants.m("")), -1);
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        }
        data.putFloat(Constants.a(Constants.m("")), batteryLevel);
        data.putBoolean(Constants.a(Constants.m("")), isCharging);

        return data;
    }
    private void onHeartbeat(Intent intent) {
        if (!Settings.getEnabled()) {
            this.stopSelf();
            return;
        }
        TSLog.logger.debug(Constants.a(Constants.m("")));

        EventBus.getDefault().post(new HeartbeatEvent());
    }

    /*
     * Posts a StopTimeoutEvent while tracking is enabled.
     */
    private void onStopTimeout(Intent intent) {
        if (!Settings.getEnabled()) {
            this.stopSelf();
            return;
        }

        TSLog.logger.debug("");

        EventBus.getDefault().post(new StopTimeoutEvent());
    }
}
