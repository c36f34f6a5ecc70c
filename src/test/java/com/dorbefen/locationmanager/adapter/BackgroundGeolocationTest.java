/*
 * Switches the GPS and network providers on Robolectric's LocationManager shadow and checks the
 * enabled flag of the latest LocationProviderChangeEvent. With both providers off it must be
 * false; once network alone is back on it must be true. The plugin instance is created first, so
 * its provider-change handling is in place before any switch.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.EventRecorder;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationTest {

    @Test
    public void aProviderChangeIsPostedEnabledWhileGpsOrNetworkIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        BackgroundGeolocation.getInstance(app, new Intent(Intent.ACTION_MAIN));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Registered after getInstance, so events the plugin posts while starting up are not
        // recorded.
        EventRecorder bus = new EventRecorder().start();
        // Like the system, the shadow broadcasts PROVIDERS_CHANGED_ACTION on each switch.

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Runs the queued main-looper work, so the broadcast and the event it leads to are
        // delivered before the check.
        shadowOf(Looper.getMainLooper()).idle();
        List<LocationProviderChangeEvent> events = bus.of(LocationProviderChangeEvent.class);
        // Only the last event counts: each switch can post its own, and after the first switch
        // network is still on.
        assertFalse(events.get(events.size() - 1).isEnabled());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        events = bus.of(LocationProviderChangeEvent.class);
        // Network alone is enough for isEnabled to be true.
        assertTrue(events.get(events.size() - 1).isEnabled());
        // Unregistered by hand, since this class has no @After.
        bus.stop();
    }
}
