/*
 * Handles the PendingIntent that GeofenceManager registers, on the IntentService worker thread. It
 * turns the transition into a label, logs the triggering identifiers, and stores the label,
 * battery level and charging state in the triggering location's extras. It then posts the
 * GeofencingEvent to the default EventBus for enter, exit and dwell transitions only. Events with
 * an error are logged and dropped.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;

public class GeofenceService extends IntentService {
    private static final String TAG = TSGeofence.h(TSGeofence.i(""));

    public GeofenceService() {
        super(TSGeofence.h(TSGeofence.i("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            // Log error.
            TSLog.logger.warn(TSLog.warn(TSGeofence.h(TSGeofence.i("")) + event.getErrorCode()));
            return;
        }

        // Get the transition type.
        int transition = event.getGeofenceTransition();
        // Any other transition keeps this default label; it is logged but not posted, since the
        // second switch ignores it.
        String action = TSGeofence.h(TSGeofence.i(""));

        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                action = TSGeofence.h(TSGeofence.i(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                action = TSGeofence.h(TSGeofence.i(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                action = TSGeofence.h(TSGeofence.i(""));
                break;
        }

        StringBuffer log = new StringBuffer();
        log.append(TSLog.header(TSGeofence.h(TSGeofence.i("")) + action));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            log.append(TSLog.boxRow(geofence.getRequestId()));
        }
        log.append(TSGeofence.h(TSGeofence.i("")));
        TSLog.logger.info(log.toString());

        Location location = event.getTriggeringLocation();
        // A fix can lack extras; the new bundle only takes effect through setExtras below.
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // Include the transition type.
        extras.putString(TSGeofence.h(TSGeofence.i("")), action);

        // Add the battery level and charging state, read from the sticky battery broadcast, to the
        // location extras.  This runs here in the background.
        Intent stickyIntent = this.registerReceiver(null, new IntentFilter(TSGeofence.h(TSGeofence.i(""))));
        // registerReceiver with a null receiver just returns the last sticky broadcast matching
        // the filter, or null if there is none.
        if (stickyIntent != null) {
            int level = stickyIntent.getIntExtra(TSGeofence.h(TSGeofence.i("")), -1);
            int scale = stickyIntent.getIntExtra(TSGeofence.h(TSGeofence.i("")), -1);
            // Gives a fraction, not a percent: level 45 over scale 100 yields 0.45.
            float batteryLevel = level / (float) scale;

            extras.putFloat(TSGeofence.h(TSGeofence.i("")), batteryLevel);

            int status = stickyIntent.getIntExtra(TSGeofence.h(TSGeofence.i("")), -1);
            // A full battery counts as charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(TSGeofence.h(TSGeofence.i("")), isCharging);
        }
        location.setExtras(extras);

        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                EventBus.getDefault().post(event);
                break;
        }
    }
}
