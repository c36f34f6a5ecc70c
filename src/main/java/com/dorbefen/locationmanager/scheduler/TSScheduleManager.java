/*
 * Keeps the tracking schedules read from Settings in memory, sorted by start time, and arms a
 * single exact wake-up alarm for ScheduleAlarmService carrying an on/off flag. start loads the
 * list when it is empty, marks the scheduler enabled, logs the schedules and calls scheduleNext
 * from the current time, passing Settings.getEnabled() as isMoving. scheduleNext picks the first
 * schedule matching a cursor time and chooses the alarm time and flag, moving the cursor a day at
 * a time by recursion when nothing is due yet. A Settings change seen through EventBus clears and
 * reloads the list, while stop and destroy clear the enabled flag and cancel the alarm.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles user-defined schedule to start/stop tracking.
 */
public class TSScheduleManager {

    /**
     * Volatile so an instance written inside createInstance is seen by threads reading it in
     * getInstance without the lock.
     */
    private static volatile TSScheduleManager instance;

    private SimpleDateFormat dateFormat;

    /**
     * True only while loadSchedules fills the list; start returns at once while it is set.
     */
    private boolean loadingSchedule = false;

    /**
     * Sorted ascending by startTime after loading; empty means not loaded yet, and reload empties
     * it so the next use reads Settings again.
     */
    private List<Schedule> schedules = new ArrayList<>();

    /**
     * Reads without locking and only enters the synchronized createInstance, which checks again,
     * when no instance exists, so racing callers get the same object.
     */
    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }
    private static synchronized TSScheduleManager createInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    /**
     * The isRegistered check keeps this object from being registered with the default EventBus a
     * second time.
     */
    public TSScheduleManager() {
        dateFormat = new SimpleDateFormat(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")), Locale.US);

        EventBus eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * ASYNC runs this on an EventBus background thread; the list is reloaded only when
     * Settings.changed reports the key given by the ScheduleEvent helpers.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")))) {
            reload(event.getContext());
        }
    }

    /**
     * Starts the scheduler.
     */
    public synchronized void start(Context context) {
        if (loadingSchedule) {
            return;
        }

        // With an empty list, a failed load stops the scheduler; with a loaded list and the flag
        // already set it returns, but a loaded list with the flag cleared falls through and is
        // armed again.
        if (schedules.isEmpty()) {
            if (!loadSchedules()) {
                stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            // Schedule already started.
            TSLog.logger.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
            return;
        }

        // Setting the flag lets later start calls return early and tells reload that the scheduler
        // must be restarted.
        Settings.setSchedulerEnabled(true);

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
        for (Schedule s : schedules) {
            sb.append(TSLog.boxRow(s.toString()));
        }
        sb.append(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
        TSLog.logger.info(sb.toString());

        // Whether tracking is on now decides whether the next alarm switches it off or on.
        Calendar nowCal = Calendar.getInstance(Locale.US);
        scheduleNext(context, nowCal, Settings.getEnabled());
    }

    /**
     * Stops the scheduler.
     */
    public void stop(Context context) {
        // Logs only when the scheduler was running; the flag is cleared and the alarm cancelled
        // either way.
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
        }
        Settings.setSchedulerEnabled(false);
        cancelAlarm(context);
    }

    /**
     * Reloads schedules when the config changes.
     */
    public synchronized void reload(Context context) {
        schedules.clear();

        // Only a running scheduler is restarted: the old alarm is cancelled, then start reloads
        // the emptied list and arms a new alarm from now.
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
            cancelAlarm(context);
            Settings.setSchedulerEnabled(false);
            start(context);
        }
    }

    /**
     * With a matched window, inside it the alarm fires now to turn on or at endTime to turn off;
     * before it, tracking turns off now or on at startTime; after it, tracking turns off now or
     * the cursor moves to the next day. With no match, tracking turns off now or the cursor moves
     * on.
     */
    public synchronized void scheduleNext(Context context, Calendar now, Boolean isMoving) {
        if (schedules.isEmpty() && !loadSchedules()) {
            // Failed to load schedule.  Stop schedule.
            stop(context);
            return;
        }

        long nowMillis = now.getTimeInMillis();
        // toDays truncates: called at Monday 10:00, cursors from Tuesday 00:00 (0 days) up to next
        // Monday 00:00 (6 days 14 h, giving 6) are tried, and the following Tuesday 00:00 gives 7
        // and ends without an alarm.
        long nowDaysInFuture = TimeUnit.MILLISECONDS.toDays(nowMillis - Calendar.getInstance().getTimeInMillis());
        if (nowDaysInFuture >= 7) {
            // Safety!!!  Scheduling something > 1 week in future.
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
            return;
        }

        int weekDay = now.get(Calendar.DAY_OF_WEEK);
        TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) + weekDay + ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));

        // Because the list is sorted, the earliest-starting schedule that matches wins.
        Schedule matchedSchedule = null;
        for (Schedule s : schedules) {
            if (s.matches(now)) {
                matchedSchedule = s;
                break;
            }
        }

        if (matchedSchedule != null) {
            if (now.after(matchedSchedule.startTime) && now.before(matchedSchedule.endTime)) {
                if (!isMoving) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
                    setAlarm(context, true, now);
                } else {
                    // Schedule alarm for schedule.endTime
                    setAlarm(context, false, matchedSchedule.endTime);
                }
            } else if (now.before(matchedSchedule.startTime)) {
                if (isMoving) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
                    setAlarm(context, false, now);
                } else {
                    // Schedule alarm for schedule.startTime
                    setAlarm(context, true, matchedSchedule.startTime);
                }
            } else if (now.after(matchedSchedule.endTime)) {
                if (isMoving) {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
                    setAlarm(context, false, now);
                } else {
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
                    // Not currently tracking, we're after the current day's schedule.
                    // Jump to start of next-day
                    now.add(Calendar.DAY_OF_YEAR, 1);
                    // The caller's Calendar is changed in place; a cursor of Wednesday 18:30
                    // becomes Thursday 00:00, with seconds and milliseconds left unchanged.
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    scheduleNext(context, now, isMoving);
                }
            } else {
                // Reached when the cursor equals startTime or endTime exactly, since every test
                // above uses strict before and after.
                TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
            }
        } else {
            // Tracking is on but no schedule matches the cursor, so an alarm at the cursor turns
            // it off.
            if (isMoving) {
                // We're tracking, but now we've finally reached the next started period of inactivity.  Stop now.
                TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
                setAlarm(context, false, now);
            } else {
                TSLog.logger.debug(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) + weekDay + ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
                // Nothing to do but increment cursor to next-day start and try again
                now.add(Calendar.DAY_OF_YEAR, 1);
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                scheduleNext(context, now, isMoving);
            }
        }
    }

    /**
     * PendingIntent matching ignores extras, so this service intent with request code 0 finds the
     * one setAlarm created, even though setAlarm used the application context and added an extra.
     */
    private void cancelAlarm(Context context) {
        Intent intent = new Intent(context, ScheduleAlarmService.class);
        // Must match the service PendingIntent created in setAlarm for the cancel to take effect
        PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")));
        am.cancel(pi);
    }

    /**
     * Only one alarm exists at a time: request code 0 with FLAG_CANCEL_CURRENT replaces any
     * pending one, and its isMoving extra reaches the service when it fires.
     */
    private void setAlarm(Context ctx, Boolean isMoving, Calendar datetime) {
        Context appCxt = ctx.getApplicationContext();
        Locale locale = Locale.getDefault();
        TSLog.logger.info(TSLog.calendar(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) + (isMoving ? ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) : ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))) + ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) + dateFormat.format(datetime.getTime()) + ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")) + datetime.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

        long when = datetime.getTimeInMillis();
        Intent alarmIntent = new Intent(appCxt, ScheduleAlarmService.class);
        alarmIntent.putExtra(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary("")), isMoving);
        PendingIntent alarmPI = PendingIntent.getService(appCxt, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        String ns = ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""));
        AlarmManager alarmManager = (AlarmManager) appCxt.getSystemService(ns);
        // From Android M the alarm also fires in Doze; from KitKat setExact keeps it exact, while
        // set was already exact before KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, alarmPI);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, alarmPI);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, alarmPI);
        }
    }

    /**
     * Adds to the list without clearing it, so callers use it only when the list is empty; it
     * returns false when Settings holds no entries or none survive.
     */
    private boolean loadSchedules() {
        JSONArray jsonSchedules = Settings.getSchedule();
        if ((jsonSchedules == null) || (jsonSchedules.length() == 0)) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))));
            return false;
        }
        loadingSchedule = true;
        for (int i = 0; i < jsonSchedules.length(); i++) {
            try {
                // Each array entry is a string parsed by Schedule; an entry that throws
                // JSONException is logged and skipped, so one bad entry does not stop the others.
                Schedule schedule = new Schedule(jsonSchedules.getString(i));
                if (schedule.isDated() && schedule.isExpired()) {
                    // dated schedule already expired
                    continue;
                }
                schedules.add(schedule);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(ScheduleEvent.decryptPrimary(ScheduleEvent.decryptSecondary(""))), e);
            }
        }
        // Collections.sort is stable, so schedules with equal startTime keep their order in
        // Settings.
        Collections.sort(schedules, new Comparator<Schedule>() {
            @Override
            public int compare(Schedule s1, Schedule s2) {
                if (s1.startTime.before(s2.startTime)) return -1;
                if (s1.startTime.after(s2.startTime)) return 1;
                return 0;
            }
        });
        loadingSchedule = false;
        return !schedules.isEmpty();
    }

    /**
     * Unregistering and clearing instance make the next getInstance build a fresh object that
     * registers again.
     */
    public void destroy(Context context) {
        if (Settings.getStopOnTerminate()) {
            stop(context);
        }
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        instance = null;
    }
}
