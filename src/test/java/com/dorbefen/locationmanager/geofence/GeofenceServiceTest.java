/*
 * Feeds GeofenceService one GeofencingEvent per intent through Robolectric and checks what reaches
 * the default EventBus. Enter, exit and dwell transitions must each be reposted with their
 * triggering location. An event carrying an error code must not be posted at all.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.dorbefen.locationmanager.EventRecorder;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    private final EventRecorder bus = new EventRecorder().start();

    @After
    public void stopRecording() {
        bus.stop();
    }

    private void deliver(GeofencingEvent event) {
        // The event travels in the intent under GeofencingEvent's standard extra key, where the
        // service is expected to find it.
        Intent intent = new Intent().putExtra(GeofencingEvent.EXTRA_EVENT, event);
        Robolectric.buildIntentService(GeofenceService.class, intent).create().handleIntent();
    }

    @Test
    public void transitionsArePostedWithTheTriggeringLocation() {
        int[] transitions = {Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT, Geofence.GEOFENCE_TRANSITION_DWELL};
        for (int transition : transitions) {
            Location location = new Location("fused");
            location.setLatitude(52.52);
            location.setLongitude(13.40);
            // A 100 m circle centred on the triggering location itself, declaring only the
            // transition under test, so the event is self-consistent.
            Geofence home = new Geofence.Builder().setRequestId("home").setCircularRegion(52.52, 13.40, 100).setTransitionTypes(transition).build();
            deliver(new GeofencingEvent(transition, Collections.singletonList(home), location));

            List<GeofencingEvent> posted = bus.of(GeofencingEvent.class);
            GeofencingEvent last = posted.get(posted.size() - 1);
            assertEquals(transition, last.getGeofenceTransition());
            // The posted event must carry the same location object that was delivered.
            assertSame(location, last.getTriggeringLocation());
        }
        // One post per delivered event, with nothing doubled.
        assertEquals(transitions.length, bus.of(GeofencingEvent.class).size());
    }

    @Test
    public void anEventWithAnErrorIsNotPosted() {
        // Built from an error code alone, with no transition, geofences or location.
        deliver(new GeofencingEvent(GeofencingEvent.GEOFENCE_NOT_AVAILABLE));

        assertTrue(bus.of(GeofencingEvent.class).isEmpty());
    }
}
