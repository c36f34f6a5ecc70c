/*
 * Registers itself on the default EventBus and creates the plugin instance. Robolectric then
 * creates the tracking service and delivers one start command to it. Every event posted meanwhile
 * reaches onEvent, and finally the test reports whether the service stopped itself. Unregistering
 * at the end keeps this object from getting events after the test.
 */
package example;

import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.StartedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the plugin the way an app does, inside Robolectric, and prints what it posts back.
 * Run: mvn -q -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Taking Object lets EventBus, which matches subscribers by the event's class hierarchy by
     * default, deliver every posted event here.
     */
    @Subscribe
    public void onEvent(Object event) {
        String detail = (event instanceof StartedEvent) ? " success=" + ((StartedEvent) event).success : "";
        System.out.println("posted: " + event.getClass().getSimpleName() + detail);
    }

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);

        // The app's main activity gets the plugin with its own intent...
        BackgroundGeolocation.getInstance(app, new Intent(Intent.ACTION_MAIN));
        // ...and Android starts the tracking service.
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class,
                new Intent(app, BackgroundGeolocationService.class)).create().startCommand(0, 1).get();

        // startCommand(0, 1) passed flags 0 and start id 1; isStoppedBySelf tells whether the
        // service called stopSelf while handling it.
        System.out.println("service stopped itself: " + Shadows.shadowOf(service).isStoppedBySelf());
        EventBus.getDefault().unregister(this);
    }
}
