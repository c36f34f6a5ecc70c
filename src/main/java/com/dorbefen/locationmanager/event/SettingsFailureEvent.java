/*
 * Two public strings, type and reason, taken without checks, so either may be null.
 */
package com.dorbefen.locationmanager.event;

/**
 * Posted when the service refuses to start: what failed and why.
 */
public class SettingsFailureEvent {
    public final String type;
    public final String reason;

    public SettingsFailureEvent(String type, String reason) {
        this.type = type;
        this.reason = reason;
    }
}
