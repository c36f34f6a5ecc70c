/*
 * Checks that ActivityRecognitionService reposts each recognition result it receives on the
 * default EventBus as the very same object. It also checks that results for tilting or unknown
 * activity, and intents with no result, are dropped. Each delivery builds and runs a fresh intent
 * service through Robolectric, and EventRecorder collects whatever reaches the bus.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionServiceTest {
    /**
     * Registered when JUnit builds the instance for each test and unregistered after it, so
     * recordings do not carry over between tests.
     */
    private final EventRecorder bus = new EventRecorder().start();

    @After
    public void stopRecording() {
        bus.stop();
    }

    private void deliver(Intent intent) {
        Robolectric.buildIntentService(ActivityRecognitionService.class, intent).create().handleIntent();
    }

    private ActivityRecognitionResult deliver(int type) {
        // One activity at confidence 90, so the given type is the result's only detected activity.
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, 90), System.currentTimeMillis(), 0);
        deliver(new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result));
        return result;
    }

    @Test
    public void resultsOfTrackedActivitiesAreReposted() {
        int[] tracked = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                DetectedActivity.WALKING, DetectedActivity.RUNNING, DetectedActivity.STILL};
        for (int type : tracked) {
            ActivityRecognitionResult sent = deliver(type);
            List<ActivityRecognitionResult> posted = bus.of(ActivityRecognitionResult.class);
            // Per type, the latest posted result must be the object sent, so a copy or a stale
            // earlier result fails.
            assertSame("type " + type, sent, posted.get(posted.size() - 1));
        }
        // Exactly one post per delivery, with nothing doubled.
        assertEquals(tracked.length, bus.of(ActivityRecognitionResult.class).size());
    }

    @Test
    public void tiltingUnknownAndEmptyIntentsAreDropped() {
        deliver(DetectedActivity.TILTING);
        deliver(DetectedActivity.UNKNOWN);
        // An intent with no EXTRA_RESULT must neither crash the service nor post anything.
        deliver(new Intent());

        assertTrue(bus.of(ActivityRecognitionResult.class).isEmpty());
    }
}
