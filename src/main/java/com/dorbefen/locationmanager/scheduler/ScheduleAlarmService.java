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
    public static String actionName = ScheduleEvent.decode(ScheduleEvent.unmask(""));

    public ScheduleAlarmService() {
        super(ScheduleEvent.decode(ScheduleEvent.unmask("")));
    }

    @Override
    protected void onHandleIntent(Intent schedIntent) {
        Boolean enabling = schedIntent.getBooleanExtra(ScheduleEvent.decode(ScheduleEvent.unmask("")), false);

        // Bring plugin to life.
        BackgroundGeolocation.getInstance(getApplicationContext(), schedIntent);

        Settings.load(getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decode(ScheduleEvent.unmask(""))));
            stopSelf();
            return;
        }

        TSLog.logger.info(TSLog.header(ScheduleEvent.decode(ScheduleEvent.unmask("")) + enabling));

        Settings.setEnabled(enabling);

        TSScheduleManager.getInstance().scheduleNext(getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);

        if (enabling) {
            if (!BackgroundGeolocationService.isRunning()) {
                startService(serviceIntent);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(serviceIntent);
        }
        EventBus.getDefault().post(new ScheduleEvent(enabling, Settings.getState()));
    }
}
