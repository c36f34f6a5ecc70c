/*
 * Reacts to system broadcasts by creating the BackgroundGeolocation singleton and logging the
 * action together with the package name. For two specific actions it then decides from stored
 * Settings whether to resume work. handleBoot checks the stop-on-terminate flag first and then the
 * start-on-boot flag. After those, it starts the scheduler and tracking independently, each
 * according to its own flag.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

/**
 * BootReceiver
 * If START_ON_BOOT is configured, starts the tracking service here.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Immediately instantiate BackgroundGeolocation singleton.
        BackgroundGeolocation.getInstance(context, intent);
        String action = intent.getAction();

        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(Constants.decodeStringFallback(Constants.decodeString("")) + context.getPackageName()));
        msg.append(TSLog.boxRow(action));

        TSLog.logger.info(msg.toString());

        // Both accepted actions lead to the same handleBoot call. Any other action ends after the
        // log entry.
        if (action.equalsIgnoreCase(Constants.decodeStringFallback(Constants.decodeString("")))) {
            handleBoot(context, intent);
        } else if (action.equalsIgnoreCase(Constants.decodeStringFallback(Constants.decodeString("")))) {
            handleBoot(context, intent);
        }
    }

    private void handleBoot(Context context, Intent intent) {

        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context, intent);

        // Stop-on-terminate wins over start-on-boot: with both set, nothing starts and only a
        // warning is logged.
        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(Constants.decodeStringFallback(Constants.decodeString("")));

            return;
        }

        if (Settings.getStartOnBoot()) {
            Settings.print();

            // Scheduler and tracking are checked separately. With both enabled, startSchedule runs
            // first and startOnBoot runs after it.
            if (Settings.getSchedulerEnabled()) {
                bgGeo.startSchedule();
            }

            if (Settings.getEnabled()) {
                bgGeo.startOnBoot();
            }
        }
    }
}
