package com.dorbefen.locationmanager.event;

/**
 * Posted when the stop-timeout alarm fires while tracking is enabled.
 */
public class StopTimeoutEvent {
}
