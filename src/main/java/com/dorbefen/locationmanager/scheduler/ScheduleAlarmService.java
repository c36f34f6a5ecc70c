/*
 * Handles alarm intents that switch tracking on or off at a schedule boundary. It reads the enable
 * flag from the intent, wakes the plugin, and loads the settings. If the scheduler is enabled, it
 * stores the flag, has TSScheduleManager arm the next alarm, and then starts or stops
 * BackgroundGeolocationService. Finally it posts a ScheduleEvent on the default EventBus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmService extends IntentService {
    public static String actionName = ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""));

    public ScheduleAlarmService() {
        super(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
    }

    @Override
    protected void onHandleIntent(Intent schedIntent) {
        // A missing extra defaults to false, which takes the disabling path.
        boolean enabling = schedIntent.getBooleanExtra(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")), false);

        // Bring plugin to life.
        BackgroundGeolocation.getInstance(getApplicationContext(), schedIntent);

        Settings.load(getApplicationContext());

        // When the scheduler is off, no setting changes, no next alarm is armed, and no event is
        // posted.
        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
            stopSelf();
            return;
        }

        TSLog.logger.info(TSLog.header(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) + enabling));

        Settings.setEnabled(enabling);

        // The next alarm is armed before the service is started or stopped.
        TSScheduleManager.getInstance().scheduleNext(getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);

        if (enabling) {
            // The service is started only if it is not already running.
            if (!BackgroundGeolocationService.isRunning()) {
                startService(serviceIntent);
            }
        } else {
            // The moving flag is cleared so the settings do not report motion after tracking
            // stops.
            Settings.setIsMoving(false);
            stopService(serviceIntent);
        }
        EventBus.getDefault().post(new ScheduleEvent(enabling, Settings.getState()));
    }
}
