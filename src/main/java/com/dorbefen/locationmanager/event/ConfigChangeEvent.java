/*
 * Carries only the Context of whoever posted it, for subscribers that need one to react to new
 * settings.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

/**
 * Posted when Settings.update has applied a new configuration; Settings.changed tells which
 * settings it changed.
 */
public class ConfigChangeEvent {
    private final Context context;

    public ConfigChangeEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
