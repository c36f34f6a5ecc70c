/*
 * Receives either a recorded TSLocation or an Integer error code such as
 * TSLocationManager.ERROR_PERMISSION_DENIED.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

public interface TSLocationCallback {
    void onLocation(TSLocation location);
    void onError(Integer errorCode);
}
