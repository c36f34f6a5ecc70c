/*
 * Starts BackgroundGeolocationService through Robolectric and checks its refusal path. A
 * SettingsFailureEvent must be posted, exactly one StartedEvent must report failure, and the
 * service must stop itself.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    private final EventRecorder bus = new EventRecorder().start();

    @After
    public void stopRecording() {
        bus.stop();
    }

    @Test
    public void startingTheServiceIsRefusedByTheLicenceCheck() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundGeolocationService.class);
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, intent)
                .create().startCommand(0, 1).get();

        assertFalse(bus.of(SettingsFailureEvent.class).isEmpty());
        List<StartedEvent> started = bus.of(StartedEvent.class);
        // Exactly one StartedEvent, so the refusal must not also report a start.
        assertEquals(1, started.size());
        assertFalse(started.get(0).success);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
