package com.dorbefen.locationmanager.event;

/**
 * Posted at each heartbeat alarm while tracking is enabled.
 */
public class HeartbeatEvent {
}
