package com.dorbefen.locationmanager.event;

/**
 * Posted when the GoogleApiClient has connected.
 */
public class GooglePlayServicesConnectedEvent {
}
