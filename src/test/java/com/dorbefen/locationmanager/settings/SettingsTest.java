/*
 * Checks Settings under Robolectric: values written by update() and setIsMoving() survive a
 * reload. An update that changes a known key posts one ConfigChangeEvent carrying the context. An
 * update of unknown keys or unchanged values posts nothing. A stored config that is not JSON makes
 * isValid false. Before each test startPlugin creates the BackgroundGeolocation instance and loads
 * Settings, and the shared EventRecorder collects posted events until stop() runs in @After.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.EventRecorder;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Recording starts when the test instance is built, before startPlugin, so anything posted by
     * getInstance or load is recorded too. The empty-list check in
     * anUpdateThatChangesNothingPostsNothing counts on none of that being a ConfigChangeEvent.
     */
    private final EventRecorder bus = new EventRecorder().start();
    private Application app;

    @Before
    public void startPlugin() {
        app = RuntimeEnvironment.getApplication();
        BackgroundGeolocation.getInstance(app, new Intent(Intent.ACTION_MAIN));
        Settings.load(app);
    }

    @After
    public void stopRecording() {
        bus.stop();
    }

    @Test
    public void valuesSetAreThereAfterAFreshLoad() throws JSONException {
        Settings.setIsMoving(true);
        Settings.update(app, new JSONObject("{\"url\": \"http://localhost/locations\", \"stationaryRadius\": 50}"));

        // anUnreadableStoreLeavesTheSettingsInvalid shows that load reads the preferences store.
        // So the asserts below pass only if both writes above were persisted, not just held in
        // memory.
        Settings.load(app);

        assertTrue(Settings.getIsMoving());
        assertEquals("http://localhost/locations", Settings.getUrl());
        // The JSON int 50 comes back as the float 50f, and the delta 0f demands an exact match.
        assertEquals(50f, Settings.getStationaryRadius(), 0f);
    }

    @Test
    public void anUpdatePostsTheChangeWithItsContext() throws JSONException {
        Settings.update(app, new JSONObject("{\"heartbeatInterval\": 60, \"debug\": false}"));

        List<ConfigChangeEvent> events = bus.of(ConfigChangeEvent.class);
        assertEquals(1, events.size());
        assertSame(app, events.get(0).getContext());
        // changed() answers per key against the previous values: heartbeatInterval moved to 60,
        // while debug was already false, so it counts as unchanged.
        assertTrue(Settings.changed("heartbeatInterval"));
        assertFalse(Settings.changed("debug"));
    }

    @Test
    public void anUpdateThatChangesNothingPostsNothing() throws JSONException {
        Settings.update(app, new JSONObject("{\"debug\": false, \"noSuchSetting\": 1}"));

        assertTrue(bus.of(ConfigChangeEvent.class).isEmpty());
    }

    @Test
    public void anUnreadableStoreLeavesTheSettingsInvalid() {
        // Puts text that is not JSON under the "config" key of the "TSLocationManager"
        // preferences, which load reads. commit() writes synchronously, so the bad value is in
        // place before load runs.
        app.getSharedPreferences("TSLocationManager", 0).edit().putString("config", "{not json").commit();

        Settings.load(app);

        assertFalse(Settings.isValid(app));
    }
}
