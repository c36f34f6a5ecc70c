/*
 * Registration is on the global default bus, so a recorder sees events from any code that posts
 * while it is registered. start returns this, so a field initializer can create and register a
 * recorder in one step.
 */
package com.dorbefen.locationmanager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/** Records every event posted on the default EventBus between start() and stop(). */
public class EventRecorder {
    /**
     * Copy-on-write, so events delivered on another thread can be added while a test iterates in
     * of.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    /**
     * Subscribing to Object receives every posted event, since EventBus matches subscribers on an
     * event's supertypes.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    public EventRecorder start() {
        EventBus.getDefault().register(this);
        return this;
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Uses isInstance, so subclasses of type are included, kept in posting order.
     */
    public <T> List<T> of(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }
}
