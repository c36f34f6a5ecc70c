/*
 * Drives LocationService through Robolectric with intents shaped like those the fused location
 * provider sends. It runs in three Settings states: not yet loaded, loaded through
 * BackgroundGeolocation, and loaded from an unreadable stored config. Settings keeps its state in
 * statics for the whole JVM. The alphabetical method order is therefore what lets the first test
 * see Settings unloaded before the later ones change it.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings stay loaded for the rest of the JVM, so the test without them runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationServiceTest {
    private final EventRecorder bus = new EventRecorder().start();

    @After
    public void stopRecording() {
        bus.stop();
    }

    private static Intent withLocation(Intent intent, Location location) {
        // Wraps one location in a LocationResult under its standard extra, the form the service
        // reads.
        return intent.putExtra(LocationResult.EXTRA_RESULT, LocationResult.create(Collections.singletonList(location)));
    }

    @Test
    public void a_beforeSettingsAreLoadedItPostsNothingStopsAndCancelsTheUpdates() {
        Application app = RuntimeEnvironment.getApplication();
        // The continuous updates' PendingIntent, as TSLocationManager makes it.
        Intent updates = new Intent(app, LocationService.class).setAction(LocationService.EVENT_LOCATION + ":");
        // Requesting a PendingIntent with the same request code and intent returns the same token,
        // so isCanceled below shows whether the service cancelled the updates' PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(app, LocationService.LOCATION_REQUEST_CODE, updates, PendingIntent.FLAG_UPDATE_CURRENT);

        // handleIntent runs the work synchronously and get returns the service, so the checks
        // below see its effects.
        LocationService service = Robolectric.buildIntentService(LocationService.class, withLocation(updates, new Location("fused"))).create().handleIntent().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(pendingIntent).isCanceled());
        assertTrue(bus.of(SingleLocationResult.class).isEmpty());
        assertTrue(bus.of(LocationResult.class).isEmpty());
    }

    @Test
    public void b_requestedLocationsReachTheBusEachWithItsOwnId() {
        Application app = RuntimeEnvironment.getApplication();
        TSLocationManager manager = BackgroundGeolocation.getInstance(app, new Intent(Intent.ACTION_MAIN)).getLocationManager();
        // More than ten in a row: ids of two digits must not come back as their first digit.
        for (int i = 0; i < 12; i++) {
            // A fresh request each round, so each round checks a new id and PendingIntent.
            SingleLocationRequest request = manager.getCurrentPosition(1);
            Location location = new Location("fused");
            location.setLatitude(48.85);
            // What the fused location provider sends through the request's PendingIntent.
            Intent intent = withLocation(new Intent(shadowOf(request.pendingIntent).getSavedIntent()), location);

            Robolectric.buildIntentService(LocationService.class, intent).create().handleIntent();

            List<SingleLocationResult> results = bus.of(SingleLocationResult.class);
            // The count grows by exactly one per round, so each delivery posts one
            // SingleLocationResult, with none lost or doubled.
            assertEquals(i + 1, results.size());
            // Pairs the i-th result with the i-th request, so results must arrive in order and
            // carry the id of the intent they came from.
            assertEquals(request.id, results.get(i).requestId);
            // The posted location must be the object put into the intent, not a copy.
            assertSame(location, results.get(i).location);
        }
    }

    @Test
    public void c_withInvalidSettingsItPostsNothingAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        // Writes unparsable text under the key Settings reads; commit finishes the write before
        // load runs, and the reload then turns valid false.
        app.getSharedPreferences("TSLocationManager", 0).edit().putString("config", "{not json").commit();
        Settings.load(app);
        // The same kind of intent as the first test uses, so the invalid settings are the only
        // difference.
        Intent intent = withLocation(new Intent(app, LocationService.class).setAction(LocationService.EVENT_LOCATION + ":"), new Location("fused"));

        LocationService service = Robolectric.buildIntentService(LocationService.class, intent).create().handleIntent().get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(bus.of(LocationResult.class).isEmpty());
    }
}
