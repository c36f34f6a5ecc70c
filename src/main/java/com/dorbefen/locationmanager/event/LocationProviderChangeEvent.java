/*
 * Holds one flag, true while GPS or network location is on, posted by BackgroundGeolocation's
 * provider receiver.
 */
package com.dorbefen.locationmanager.event;

/**
 * Tells that the device's location provider was switched on or off.
 */
public class LocationProviderChangeEvent {
    private final boolean enabled;

    public LocationProviderChangeEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
