/*
 * Runs ScheduleAlarmService once through Robolectric with a plain alarm intent. It checks the
 * disabled-scheduler path: the service stops itself and posts no ScheduleEvent.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorbefen.locationmanager.scheduler.ScheduleAlarmService;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmServiceTest {
    private final EventRecorder bus = new EventRecorder().start();

    @After
    public void stopRecording() {
        bus.stop();
    }

    @Test
    public void withTheSchedulerDisabledTheAlarmStopsWithoutAnEvent() {
        // The intent names only the component, with no action or extras.
        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), ScheduleAlarmService.class);

        // handleIntent runs the work synchronously, so the assertions see its outcome.
        ScheduleAlarmService service = Robolectric.buildIntentService(ScheduleAlarmService.class, alarm).create().handleIntent().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(bus.of(ScheduleEvent.class).isEmpty());
    }
}
