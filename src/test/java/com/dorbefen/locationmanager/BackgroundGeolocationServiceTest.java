package com.dorbefen.locationmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationServiceTest {
    private final List<Object> posted = new ArrayList<>();

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onStarted(StartedEvent event) {
        posted.add(event);
    }

    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) {
        posted.add(event);
    }

    @Test
    public void startingTheServiceIsRefusedByTheLicenceCheck() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundGeolocationService.class);
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, intent)
                .create().startCommand(0, 1).get();

        assertTrue(posted.get(0) instanceof SettingsFailureEvent);
        StartedEvent started = (StartedEvent) posted.get(posted.size() - 1);
        assertFalse(started.success);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
