/*
 * Receives activity-recognition intents on the IntentService worker thread, where intents are
 * handled one at a time. It reposts the extracted ActivityRecognitionResult to the default
 * EventBus only when its most probable activity is one of six types: bicycle, running, vehicle, on
 * foot, walking or still. Any other type is dropped without a log entry. When EventBus reports
 * that a posted event found no subscriber, the NoSubscriberEvent handler logs a warning and stops
 * the service.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * ActivityRecognitionService
 * Receives activity recognition results from Google Play Services.
 * Performs lightweight filtering upon the event-stream and only
 * reposts the {@link ActivityRecognitionResult} onto the EventBus for further processing.
 */
public class ActivityRecognitionService extends IntentService {

    private static final String ACTIVITY_TAG = Constants.decodeStringFallback(Constants.decodeString(""));

    public ActivityRecognitionService() {
        super(Constants.decodeStringFallback(Constants.decodeString("")));
    }

    /**
     * EventBus posts a NoSubscriberEvent when an event reaches no subscriber. The service then
     * logs a warning and stops itself rather than keep producing results nothing consumes.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decodeStringFallback(Constants.decodeString(""))));
        this.stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents that carry no recognition result are ignored.
        if(ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            // Only the single most probable activity decides, but when it passes, the whole result
            // is posted, including every ranked activity. TILTING, UNKNOWN and any other type fall
            // through the switch without posting.
            switch(result.getMostProbableActivity().getType()) {
                case DetectedActivity.ON_BICYCLE:
                case DetectedActivity.RUNNING:
                case DetectedActivity.IN_VEHICLE:
                case DetectedActivity.ON_FOOT:
                case DetectedActivity.WALKING:
                case DetectedActivity.STILL:
                    EventBus.getDefault().post(result);
                    break;
            }
        }
    }

    /**
     * Maps an activity type to a label. The eight listed types each return their own string, and
     * any other value gets the default after the switch.
     */
    private String getActivityName(int activityType) {
        switch(activityType) {
            case DetectedActivity.ON_BICYCLE:
                return Constants.decodeStringFallback(Constants.decodeString(""));
            case DetectedActivity.IN_VEHICLE:
                return Constants.decodeStringFallback(Constants.decodeString(""));
            case DetectedActivity.RUNNING:
                return Constants.decodeStringFallback(Constants.decodeString(""));
            case DetectedActivity.ON_FOOT:
                return Constants.decodeStringFallback(Constants.decodeString(""));
            case DetectedActivity.STILL:
                return Constants.decodeStringFallback(Constants.decodeString(""));
            case DetectedActivity.TILTING:
                return Constants.decodeStringFallback(Constants.decodeString(""));
            case DetectedActivity.WALKING:
                return Constants.decodeStringFallback(Constants.decodeString(""));
            case DetectedActivity.UNKNOWN:
                return Constants.decodeStringFallback(Constants.decodeString(""));
        }
        return Constants.decodeStringFallback(Constants.decodeString(""));
    }
}
