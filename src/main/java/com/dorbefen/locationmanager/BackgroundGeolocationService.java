/*
 * Runs location tracking as an Android Service. On each start command it checks the app's build
 * flags and a metadata digest, registers on the shared EventBus, optionally goes foreground with a
 * notification, and starts tracking once the Google API client is connected. Activity-recognition
 * results, location results, config changes and pace-change tasks arrive as bus events and feed
 * applyMotionChange. That method cancels outstanding requests, turns heartbeat alarms on or off
 * and asks the location manager for a fresh motion-change position. A stop timeout scheduled
 * through AlarmManager delays the switch to stationary, and onDestroy unregisters from the bus and
 * cancels both alarms.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.Sensors;
import com.dorbefen.locationmanager.util.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Background service that drives location tracking.
 */
public class BackgroundGeolocationService extends Service {

    /**
     * Keys resolved once at class load through Constants; the two public ones can be read by other
     * classes.
     */
    private static final String labelKey = Constants.decodeStringFallback(Constants.decodeString(""));
    private static final String actionKey = Constants.decodeStringFallback(Constants.decodeString(""));
    private static final String serviceAction = Constants.decodeStringFallback(Constants.decodeString(""));
    public static final String authKey = Constants.decodeStringFallback(Constants.decodeString(""));
    public static final String tagKey = Constants.decodeStringFallback(Constants.decodeString(""));
    private static final String statusKey = Constants.decodeStringFallback(Constants.decodeString(""));

    /**
     * Set in onStartCommand and cleared in releaseResources, so isRunning reports whether a
     * started instance has not yet been destroyed.
     */
    private static BackgroundGeolocationService instance = null;

    /**
     * Set to true by markVerifying once verifySignature has obtained a digest instance.
     */
    private boolean verifying = false;
    // Main BackgroundGeolocation module class.
    private BackgroundGeolocation geolocation;

    // Heartbeat
    private Integer pendingHeartbeat = null;

    // State
    private Boolean enabled = false;    // Is tracking service enabled?
    private Boolean started = false;    // Has tracking service been started
    /**
     * Null means no motion state has been applied yet. isMoving reads null as false,
     * onLocationProviderChange uses null to trigger an initial motion change, and
     * PaceChangeCallback.onError resets it to null.
     */
    private Boolean moving = null;      // Is the device is moving?  Initially unknown.
    private Boolean foreground = false; // Is tracking service running in a foreground notification?

    // Notification Id.  Required to keep the foreground service alive.
    private int notificationId;

    // stopOnStationary
    private Boolean stopPending = false;
    /**
     * Alarm for the running stop countdown; kept so cancelStopTimeout and onStopTimeout can cancel
     * exactly this alarm.
     */
    private PendingIntent stopTimeoutIntent = null;
    /**
     * Wall-clock start of the stop countdown; zero means no countdown is running, which the
     * activity handler and cancelStopTimeout both test.
     */
    private long stopStartMillis = 0;
    /**
     * Reference point for onLocationResult: a fix far enough from it cancels the countdown.
     */
    private Location stationaryLocation = null;
    /**
     * Deadline compared with activity-result times; once passed, the service stops itself.
     */
    private Date stopAfterTime;

    // Location requests
    private SingleLocationRequest  currentPositionRequest;
    /**
     * Both requests are cancelled at the start of every applyMotionChange before a new one is
     * issued.
     */
    private SingleLocationRequest  motionChangeRequest;
    private SingleLocationRequest secondaryRequest;

    private Intent startIntent;

    private Handler handler = null;

    private Boolean destroyed = false;

    /**
     * True only between onStartCommand and releaseResources of the same instance.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assigned before the signature check, so a rejected start still counts as running until
        // stopSelf leads to onDestroy.
        instance = this;

        // Intent is null when the service is restarted from a sticky start.
        // Assume running in background.
        if (intent == null) {
            // A sticky restart delivers a null intent; an empty intent carrying one boolean extra
            // is substituted so BackgroundGeolocation.getInstance always gets a non-null intent.
            intent = new Intent();
            intent.putExtra(Constants.decodeStringFallback(Constants.decodeString("")), true);
        }
        geolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        Context context = getApplicationContext();
        // Debuggable builds skip the digest check. Otherwise a failed check lowers the log level
        // to 0, posts StartedEvent(false) and stops, and START_NOT_STICKY keeps the system from
        // restarting the service.
        if (!this.isDebuggable(context) && !verifySignature(context)) {
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();
            return START_NOT_STICKY;
        }
        TSLog.logger.info(TSLog.header(Constants.decodeStringFallback(Constants.decodeString(""))));

        startIntent = intent;

        // The start id doubles as the notification id, so startForeground and the re-post in
        // onConfigChange use the same id; each new start command changes it.
        notificationId = startId;

        EventBus bus = EventBus.getDefault();
        // Check-then-register is done under the bus lock, matching the unregister in
        // releaseResources, so repeated start commands never register twice, which EventBus
        // rejects with an exception.
        synchronized(bus) {
            if (!bus.isRegistered(this)) {
                bus.register(this);
            }
        }

        if (Settings.getForegroundService()) {
            enableForeground();
        }

        // Tracking starts now only if already connected. While connecting it waits for
        // GooglePlayServicesConnectedEvent. In any other state nothing here starts tracking.
        GoogleApiClient googleApiClient = geolocation.getGoogleApiClient();
        if (googleApiClient.isConnected()) {
            startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.logger.info(TSLog.info(Constants.decodeStringFallback(Constants.decodeString(""))));
        }

        // With stopOnTerminate the service is not restarted after being killed; otherwise it is
        // sticky and the restart arrives with the null intent handled above.
        return (Settings.getStopOnTerminate() ) ? START_NOT_STICKY : START_STICKY;
    }

    // Handle connect to google play services
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        TSLog.logger.info(TSLog.notice(Constants.decodeStringFallback(Constants.decodeString(""))));
        startTracking();
    }

    /**
     * Marks tracking as enabled and started, which applyMotionChange requires, and clears moving
     * so the first motion change logs from an unknown state. It then starts geofencing and
     * activity updates and applies the persisted moving flag before posting StartedEvent(true).
     */
    private void startTracking() {
        Settings.setEnabled(true);
        enabled = true;
        started = true;
        moving = null;

        // Start the geofence-manager
        geolocation.getGeofenceManager().start();

        // Initiate activity-recognition if requested.
        geolocation.requestActivityUpdates();

        requestMotionChange(Settings.getIsMoving());

        int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
        if (stopAfterElapsedMinutes > 0) {
            // The deadline is counted from now in int arithmetic; for 30 minutes it is 30 * 60 *
            // 1000 = 1,800,000 ms ahead.
            stopAfterTime = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
        }

        EventBus.getDefault().post(new StartedEvent(true));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableForeground() {
        TSLog.logger.info(TSLog.ok(Constants.decodeStringFallback(Constants.decodeString(""))));

        foreground = true;
        // Uses notificationId from the current start command; the foreground flag lets
        // onConfigChange know whether a toggle is needed.
        startForeground(notificationId, buildNotification());
    }

    private void disableForeground() {
        TSLog.logger.info(TSLog.off(Constants.decodeStringFallback(Constants.decodeString(""))));

        foreground = false;
        // Passing true also removes the notification.
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification() {
        Context context = getApplicationContext();
        PackageManager pm = getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();

        Intent launcherIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // Tapping the notification opens the app's launch activity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setPriority(Settings.getNotificationPriority());

        String title = Settings.getNotificationTitle();
        if (title.isEmpty()) {
            title = pm.getApplicationLabel(ai).toString();
        }
        String color = Settings.getNotificationColor();

        builder.setContentTitle(title);
        builder.setContentText(Settings.getNotificationText());

        int smallIcon = this.resolveSmallIcon();
        builder.setSmallIcon(smallIcon);

        String largeIcon = Settings.getNotificationLargeIcon();
        if (!largeIcon.isEmpty()) {
            Bitmap largeIconImage = BitmapFactory.decodeResource(
                    context.getResources(),
                    context.getResources().getIdentifier(largeIcon, null, context.getPackageName())
            );
            if (largeIconImage == null) {
                TSLog.logger.warn(Constants.decodeStringFallback(Constants.decodeString("")) + largeIcon);
            } else {
                builder.setLargeIcon(largeIconImage);
            }
        }

        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Color.parseColor accepts strings such as #RRGGBB and throws IllegalArgumentException
            // for anything it can't parse.
            builder.setColor(Color.parseColor(color));
        }

        builder.setContentIntent(contentIntent);

        Notification notification;
        // build() exists from Jelly Bean on; older platforms use the deprecated getNotification.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // Marks the notification as ongoing and not clearable, so the user can't swipe it away
        // while the service is in the foreground.
        notification.flags |= Notification.FLAG_NO_CLEAR     |
            Notification.FLAG_ONGOING_EVENT |
            Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }

    /**
     * Resolves resources identifier for the small notification icon and returns it as integer value
     * If 'notificationSmallIcon' config setting is not empty and resource under that name exists
     * its id is returned otherwise the application icon id is fetched from app manifest.
     *
     * @return integer value of the resource identifier
     */
    private int resolveSmallIcon() {
        Context context = getApplicationContext();
        String smallIconSetting = Settings.getNotificationSmallIcon();
        int smallIcon = 0;

        if (!smallIconSetting.isEmpty()) {
            smallIcon = context.getResources().getIdentifier(smallIconSetting, null, context.getPackageName());
        }

        // getIdentifier returns 0 for a missing name, so an empty or unknown setting falls back to
        // the app icon.
        if (smallIcon <= 0) {
            ApplicationInfo ai = context.getApplicationInfo();
            smallIcon = ai.icon;
        }

        return smallIcon;
    }

    /**
     * Restarts the countdown from scratch: cancelStopTimeout first clears any earlier alarm and
     * state, then the last good location becomes the stationary reference. With stopTimeout 5 and
     * a start at T, the alarm fires at T + 300,000 ms and reaches onStopTimeout through
     * LocationService.
     */
    private void startStopTimeout() {
        TSLog.logger.info(TSLog.notice(Constants.decodeStringFallback(Constants.decodeString(""))));
        this.cancelStopTimeout();

        Location lastLocation = geolocation.getLocationManager().getLastGoodLocation();
        if (lastLocation != null) {
            stationaryLocation = lastLocation;
        }

        BackgroundGeolocation.debugTone(34);

        // Initialize the state where we can listen to whether we've resumed moving.
        stopStartMillis = System.currentTimeMillis();

        // Start a timer that we will check when activity changes.
        Calendar timeout = Calendar.getInstance();
        timeout.setTimeInMillis(stopStartMillis);
        timeout.add(Calendar.MINUTE, (int) Settings.getStopTimeout());

        // Schedule an Alarm with  our timeout Event.
        Intent intent = new Intent(this, LocationService.class);
        intent.setAction(Constants.decodeStringFallback(Constants.decodeString("")));
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so only
        // the newest countdown can fire.
        stopTimeoutIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decodeStringFallback(Constants.decodeString("")));

        // Chooses the strongest exact-alarm call the platform offers; before KitKat, set is
        // already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // In SDK 23 and above, dozing will prevent setExact, setExactAndAllowWhileIdle will force
            // the device to run this task whilst dozing.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeout.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, timeout.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, timeout.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    /**
     * Touches AlarmManager only while a countdown is running, but always resets stationaryLocation
     * and stopStartMillis, so calling it with no countdown just clears those fields.
     */
    private void cancelStopTimeout() {
        if (stopStartMillis > 0 && stopTimeoutIntent != null) {
            AlarmManager alarmMgr = (AlarmManager)getSystemService(Constants.decodeStringFallback(Constants.decodeString("")));
            alarmMgr.cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;
            TSLog.logger.debug("");
            if (isMoving()) {
                BackgroundGeolocation.debugTone(33);
            }
        }
        stationaryLocation  = null;
        stopStartMillis     = 0;
    }

    /**
     * Rebuilds an intent with the same component, action and request code each time; with
     * FLAG_UPDATE_CURRENT it matches the one already registered, which lets cancelHeartbeat cancel
     * the alarm without a stored reference.
     */
    private PendingIntent createHeartbeatIntent() {
        Intent intent = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(Constants.decodeStringFallback(Constants.decodeString("")));
        return PendingIntent.getService(getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decodeStringFallback(Constants.decodeString(""))));
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Constants.decodeStringFallback(Constants.decodeString("")));
        alarmMgr.cancel(createHeartbeatIntent());
    }

    /**
     * Start a repeating heartbeat alarm which fires every given number of seconds
     * @param seconds integer
     */
    private void startHeartbeat(Integer seconds) {
        // The configured interval only decides whether a heartbeat runs at all; the argument sets
        // the period. For 60 seconds the first alarm fires 60 s from now and then repeats every
        // 60,000 ms, replacing any earlier heartbeat.
        if (Settings.getHeartbeatInterval() <= 0) {
            return;
        }
        cancelHeartbeat();

        TSLog.logger.info(TSLog.on(Constants.decodeStringFallback(Constants.decodeString("")) + seconds + Constants.decodeStringFallback(Constants.decodeString(""))));
        Calendar timeout = Calendar.getInstance();
        timeout.setTimeInMillis(System.currentTimeMillis());
        timeout.add(Calendar.SECOND, seconds);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decodeStringFallback(Constants.decodeString("")));
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, timeout.getTimeInMillis(), seconds * 1000, createHeartbeatIntent());
    }

    /**
     * Runs on a background bus thread after settings change. It reconciles the foreground state
     * with the setting, re-posts the notification when any of six keys changed, restarts or
     * cancels the heartbeat only while stationary, and recomputes the elapsed-minutes deadline
     * from now; a value of zero or less leaves the earlier deadline in place.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Foreground Service
        if (Settings.changed(Constants.decodeStringFallback(Constants.decodeString("")))) {
            boolean foregroundService = Settings.getForegroundService();
            if (foregroundService && !foreground) {
                enableForeground();
            } else if (!foregroundService && foreground) {
                disableForeground();
            }
        }

        // If notification settings changed while running as foreground-service, re-post the notification.
        if (Settings.getForegroundService()) {
            if (Settings.changed(Constants.decodeStringFallback(Constants.decodeString(""))) ||
                    Settings.changed(Constants.decodeStringFallback(Constants.decodeString(""))) ||
                    Settings.changed(Constants.decodeStringFallback(Constants.decodeString(""))) ||
                    Settings.changed(Constants.decodeStringFallback(Constants.decodeString(""))) ||
                    Settings.changed(Constants.decodeStringFallback(Constants.decodeString("")))||
                    Settings.changed(Constants.decodeStringFallback(Constants.decodeString("")))) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Constants.decodeStringFallback(Constants.decodeString("")));
                notificationManager.notify(notificationId, buildNotification());
            }
        }

        if (Settings.changed(Constants.decodeStringFallback(Constants.decodeString("")))) {
            if (!Settings.getIsMoving()) {
                int heartbeat = Settings.getHeartbeatInterval();
                if (heartbeat > 0) {
                    // Only done while stationary, because applyMotionChange cancels the heartbeat
                    // whenever the device is moving.
                    startHeartbeat(heartbeat);
                } else {
                    cancelHeartbeat();
                }
            }
        }

        // Stop after elapsed-minutes
        if (Settings.changed(Constants.decodeStringFallback(Constants.decodeString("")))) {
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                this.stopAfterTime = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
            }
        }
    }

    /**
     * When stopTimeout is reached.
     * @param event StopTimeoutEvent
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        // Clears the countdown state directly, without going through cancelStopTimeout. With
        // stopOnStationary it sets stopPending, so PaceChangeCallback stops the service once the
        // stationary position arrives, and then switches to stationary.
        TSLog.logger.debug(TSLog.notice(Constants.decodeStringFallback(Constants.decodeString(""))));

        AlarmManager alarmMgr =(AlarmManager)getSystemService(Constants.decodeStringFallback(Constants.decodeString("")));
        if (stopTimeoutIntent != null) {
            alarmMgr.cancel(stopTimeoutIntent);
        }
        stopTimeoutIntent = null;
        stopStartMillis = 0;
        stationaryLocation = null;
        if (Settings.getStopOnStationary()) {
            stopPending = true;
        }
        requestMotionChange(false);
    }

    private void shutdown() {
        stopSelf();
    }

    private void reserved() {
    }

    private boolean isMoving() {
        // An unknown (null) state counts as not moving.
        return (moving != null) ? moving : false;
    }

    /**
     * Handles a start bundle: re-requests activity updates.
     * @param extras Bundle
     */
    private void handleStartBundle(Bundle extras) {
        TSLog.logger.info(TSLog.header(Constants.decodeStringFallback(Constants.decodeString(""))));
        this.reserved();

        // Initiate activity-recognition if requested.
        geolocation.requestActivityUpdates();

        if (Settings.getIsMoving()) {
        }
    }

    /**
     * Handles a stop bundle: clears the moving state and stops the service.
     * @param extras Bundle
     */
    private void handleStopBundle(Bundle extras) {
        TSLog.logger.info(TSLog.off(Constants.decodeStringFallback(Constants.decodeString(""))));
        Settings.setIsMoving(false);
        this.stopSelf();
    }

    /**
     * Posts the enabled state from the given bundle and stops the service when it is disabled.
     */
    private void handleEnabledBundle(Bundle extras) {
        // Bundle.getBoolean returns false for a missing key, so an absent flag is treated as
        // disabled and leads to handleStopBundle after the state bundle is posted.
        Boolean enabled = extras.getBoolean(Constants.decodeStringFallback(Constants.decodeString("")));

        Bundle bundle = new Bundle();
        bundle.putString(Constants.decodeStringFallback(Constants.decodeString("")), Constants.decodeStringFallback(Constants.decodeString("")));
        bundle.putBoolean(Constants.decodeStringFallback(Constants.decodeString("")), enabled);
        bundle.putBoolean(Constants.decodeStringFallback(Constants.decodeString("")), true);

        EventBus.getDefault().post(bundle);

        if (enabled == false) {
            TSLog.logger.info(TSLog.off(Constants.decodeStringFallback(Constants.decodeString("")) + extras));
            handleStopBundle(extras);
        } else {
            TSLog.logger.info(TSLog.on(Constants.decodeStringFallback(Constants.decodeString("")) + extras));
        }
    }

    /**
     * LocationProviderChangeEvent
     * @param event LocationProviderChangeEvent
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // When a provider becomes available, any earlier current-position request is cancelled
        // before a new one is made. A motion change is applied only if none has taken effect yet,
        // shown by moving still being null.
        if (event.isEnabled()) {
            TSLocationManager locationManager = geolocation.getLocationManager();
            if (currentPositionRequest != null) {
                locationManager.cancelRequest(currentPositionRequest);
            }

            currentPositionRequest = locationManager.getCurrentPosition(3);

            if (moving == null) {
                requestMotionChange(Settings.getIsMoving());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLocationResult(LocationResult result) {
        // The field is read once into a local because cancelStopTimeout can null it from another
        // thread between the check and the distance calculation.
        Location stationaryLocation = this.stationaryLocation;
        if (stationaryLocation == null) {
            return;
        }

        Location nextLocation = result.getLastLocation();

        // Both accuracy radii are subtracted so that only movement beyond the fixes' uncertainty
        // counts. Points 200 m apart with accuracies 20 and 30 give 150, which exceeds a radius of
        // 100 and cancels the countdown.
        float distance = nextLocation.distanceTo(stationaryLocation) - stationaryLocation.getAccuracy() - nextLocation.getAccuracy();

        TSLog.logger.info(TSLog.info(Constants.decodeStringFallback(Constants.decodeString("")) + distance));

        if (distance > Settings.getStationaryRadius()) {
            cancelStopTimeout();
        }

    }

    /**
     * Runs on a background bus thread. It stops the service at the elapsed-minutes deadline or
     * after termination, classifies the detected activity against the trigger list, and then
     * starts, checks or cancels the stop countdown. A motion change is applied only for a real
     * start or stop whose confidence reaches the configured minimum.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {
        if (!Settings.isValid(this.getApplicationContext())) {
            return;
        }
        DetectedActivity activity = result.getMostProbableActivity();
        String component = JsonUtils.nameForType(activity.getType());
        int confidence = activity.getConfidence();

        TSLog.logger.debug(component + Constants.decodeStringFallback(Constants.decodeString("")) + confidence + Constants.decodeStringFallback(Constants.decodeString("")));

        // Check if stopAfterElapsedMinutes applies
        if (stopAfterTime != null && (new Date(result.getTime()).after(stopAfterTime))) {
            TSLog.logger.debug(TSLog.notice(Constants.decodeStringFallback(Constants.decodeString(""))));
            stopAfterTime = null;

            stopSelf();
            return;
        }

        // Activity updates will sometimes fire when the app is terminated.
        if (!geolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopSelf();
            return;
        }

        // A trigger activity is one in the configured list. Going from stationary to a listed
        // activity is a start; going from moving to an unlisted one is a stop.
        boolean wasMoving = isMoving(),
                isValidTriggerActivity = Settings.getTriggerActivities().contains(activity.getType()),
                isStartMoving            = !wasMoving && isValidTriggerActivity,
                isStop                   = wasMoving && !isValidTriggerActivity,
                isStopDetect             = false;

        // With stop-detection disabled, ignore activities that would stop a moving device.
        if (Settings.getDisableStopDetection()) {
            if (wasMoving && !isValidTriggerActivity) {
                return;
            }
        }

        long stopTimeoutDelay = (long) Settings.getStopTimeout();

        // A stop begins a countdown only when the timeout is positive and none is running; with a
        // timeout of 0 the stop falls through and is applied at once.
        if (isStop && stopTimeoutDelay > 0 && stopStartMillis == 0) {
            TSLog.logger.info(TSLog.notice(Constants.decodeStringFallback(Constants.decodeString(""))+stopTimeoutDelay+Constants.decodeStringFallback(Constants.decodeString(""))));
            // Start the stop-timeout (countdown)
            startStopTimeout();
            return;
        }

        // During a countdown, repeated non-trigger activities compare whole elapsed minutes with
        // the timeout. With a timeout of 5, a start 6 minutes ago switches to stationary, while 4
        // min 59 s truncates to 4 and keeps waiting.
        if (!isValidTriggerActivity && stopStartMillis > 0) {
            long elapsedMillis = System.currentTimeMillis() - stopStartMillis;
            long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);
            TSLog.logger.debug(TSLog.info(Constants.decodeStringFallback(Constants.decodeString("")) +stopTimeoutDelay+Constants.decodeStringFallback(Constants.decodeString("")) + elapsedMinutes));
            if (elapsedMinutes >= stopTimeoutDelay) {
                cancelStopTimeout();
                requestMotionChange(false);
            }
            return;
        }
        // If we're here, then cancel the existing stop-timeout if it exists
        cancelStopTimeout();

        // Bail out if still in the same stopped/moving state
        if (!isStartMoving && !isStop && !isStopDetect) { return; }


        // If the device doesn't physically support Activity Recognition, then trust the
        // user-defined trigger activities to represent moving/stopped.
        if (!Sensors.getInstance(this).hasAllActivityRecognitionSensors() && isValidTriggerActivity) {
            if (activity.getType() != DetectedActivity.ON_FOOT) {
                TSLog.logger.info(TSLog.warn(Constants.decodeStringFallback(Constants.decodeString(""))));
                if (Settings.getDebug()) {
                    BackgroundGeolocation.debugTone(25);
                }
                // Force 100 confidence for trigger activities other than on-foot.
                confidence = 100;
            }
        }

        // Results below the configured minimum confidence are ignored and the current state stays
        // as it is.
        if (confidence >= Settings.getMinimumActivityRecognitionConfidence()) {
            requestMotionChange(isValidTriggerActivity);
        }
    }

    /**
     * Set TSLocationManager state from ActivityRecognition updates.
     * Location simply begins or stops receiving updates based upon this moving flag.
     */
    private void requestMotionChange(Boolean isMoving) {
        applyMotionChange(isMoving, null);
    }

    /**
     * Synchronized because it is reached from POSTING and ASYNC bus handlers on different threads.
     * It does nothing until startTracking has set started. The new state is written to the field
     * and to Settings before the new position is requested, because PaceChangeCallback reads
     * Settings.getIsMoving when that position arrives.
     */
    private synchronized void applyMotionChange(Boolean isMoving, @Nullable BackgroundGeolocation.ChangePaceTask paceTask) {
        if (!started || !Settings.isValid(getApplicationContext())) {
            return;
        }

        TSLog.logger.info(TSLog.notice(Constants.decodeStringFallback(Constants.decodeString("")) + this.moving + Constants.decodeStringFallback(Constants.decodeString("")) + isMoving));

        TSLocationManager locationManager = geolocation.getLocationManager();

        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }
        if (secondaryRequest != null) {
            locationManager.cancelRequest(secondaryRequest);
        }

        locationManager.stopUpdatingLocation();

        cancelStopTimeout();

        if (isMoving) {
            cancelHeartbeat();
        } else {
            // The heartbeat runs only while stationary and is cancelled while moving.
            startHeartbeat(Settings.getHeartbeatInterval());
        }

        this.moving = isMoving;
        Settings.setIsMoving(isMoving);

        // The pace task, if any, travels with the callback so the caller hears success or failure
        // of this motion change.
        motionChangeRequest = locationManager.getMotionChangePosition(new PaceChangeCallback(paceTask));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // Applies the task's requested state and passes the task on so its callback is answered.
        this.applyMotionChange(task.getIsMoving(), task);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    /**
     * onActivityDestroyed
     * @param event activityDestroyedEvent
     */
    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        // Cancels the countdown and heartbeat alarms but leaves the service running and registered
        // on the bus.
        TSLog.logger.debug(TSLog.header(Constants.decodeStringFallback(Constants.decodeString(""))));
        this.cancelStopTimeout();
        this.cancelHeartbeat();
    }

    @Override
    public void onDestroy() {
        if (Settings.isValid(this.getApplicationContext())) {
            TSLog.logger.debug(TSLog.header(Constants.decodeStringFallback(Constants.decodeString(""))));
        }
        // Drops every pending callback and message on the handler, if one exists, before resources
        // are released.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseResources();
        super.onDestroy();
    }
    private void releaseResources() {
        // Clearing the instance first makes isRunning false for the rest of teardown.
        instance = null;

        destroyed = true;

        EventBus bus = EventBus.getDefault();
        // Unregisters under the same lock used for registration in onStartCommand.
        synchronized(bus) {
            if (bus.isRegistered(this)) {
                bus.unregister(this);
            }
        }

        geolocation.onDestroyService();

        this.cancelStopTimeout();
        this.cancelHeartbeat();

        // geolocation is nulled only after onDestroyService and the alarm cancellations.
        geolocation = null;
    }

    /**
     * Receives the motion-change position. On success it reports to the pace task and, when
     * onStopTimeout set stopPending and the stored state is stationary, disables tracking and
     * stops the service. On error it resets moving to null so a later provider-enable event
     * requests another motion change.
     */
    private class PaceChangeCallback implements TSLocationCallback
    {
        private BackgroundGeolocation.ChangePaceTask paceTask;

        public PaceChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            paceTask = task;
        }
        @Override
        public void onLocation (TSLocation location) {
            if (paceTask != null) {
                paceTask.getCallback().onSuccess();
            }
            if (stopPending && !Settings.getIsMoving()) {
                TSLog.logger.info(TSLog.off(Constants.decodeStringFallback(Constants.decodeString(""))));
                Settings.setEnabled(false);
                Settings.setIsMoving(false);
                stopSelf();
            }
        }
        @Override
        public void onError (Integer errorCode) {
            moving = null;
            if (paceTask != null) {
                paceTask.getCallback().onFailure(Constants.decodeStringFallback(Constants.decodeString("")));
            }
        }
    }

    /**
     * Reads the expected hex value from manifest metadata and digests the package name joined with
     * two decoded suffixes. The digest is formatted as hex with width digest.length * 2, for
     * example 64 for a 32-byte digest, and compared ignoring case. A missing stored value or an
     * encoding failure posts a SettingsFailureEvent and returns false.
     */
    private boolean verifySignature(Context context) {
        String packageName = context.getPackageName();
        String storedSignature = this.readSignatureMeta(context);

        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance(Constants.decodeStringFallback(Constants.decodeString("")));
        } catch (NoSuchAlgorithmException e) {
            postSettingsFailure(Constants.decodeStringFallback(Constants.decodeString("")), packageName);
            return false;
        }
        this.markVerifying();
        String concatenatedString = packageName + Constants.decodeStringFallback(Constants.decodeString("")) + Constants.decodeStringFallback(Constants.decodeString(""));

        try {
            byte[] digest = digester.digest(concatenatedString.getBytes(Constants.decodeStringFallback(Constants.decodeString(""))));
            // BigInteger(1, ...) reads the digest as a positive number, so a first byte of 0x80 or
            // more still yields plain hex, and the fixed width keeps leading zeros.
            String base16 = String.format(Constants.decodeStringFallback(Constants.decodeString("")) + (digest.length * 2) + Constants.decodeStringFallback(Constants.decodeString("")), new BigInteger(1, digest));
            if (base16.equalsIgnoreCase(storedSignature)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(Constants.decodeStringFallback(Constants.decodeString(""))));
        }
        postSettingsFailure(Constants.decodeStringFallback(Constants.decodeString("")), packageName);
        return false;

    }

    private void markVerifying() {
        verifying = true;
    }

    /**
     * Returns the metadata string, or null after posting a SettingsFailureEvent when the app has
     * no such entry or its package can't be found.
     */
    private String readSignatureMeta(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An app without any meta-data has no metaData bundle.
            Bundle metaData = info.metaData;
            String signature = (metaData != null) ? metaData.getString(Constants.decodeStringFallback(Constants.decodeString(""))) : null;
            if (signature != null) {
                return signature;
            }
            postSettingsFailure(Constants.decodeStringFallback(Constants.decodeString("")), Constants.decodeStringFallback(Constants.decodeString("")));
        } catch (PackageManager.NameNotFoundException e) {
            postSettingsFailure(Constants.decodeStringFallback(Constants.decodeString("")), Constants.decodeStringFallback(Constants.decodeString("")) + context.getPackageName());
        }
        return null;
    }

    private static void postSettingsFailure(String type, String reason) {
        EventBus.getDefault().post(new SettingsFailureEvent(type, reason));
    }

    /**
     * Reads a flag constant from ApplicationInfo by a decoded field name through reflection and
     * tests it against the app's flags. Any lookup or access failure returns false, which makes
     * onStartCommand rely on verifySignature.
     */
    private boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo packageInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Constants.decodeStringFallback(Constants.decodeString("")));
                field.getInt(field);
                if ((packageInfo.flags & field.getInt(field)) == 0) {

                    return false;
                }
                return true;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return false;
    }
}
