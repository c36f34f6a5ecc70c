/*
 * Receives the LocationModel records of a successful sync, or an error message on failure.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;

import java.util.List;

public interface TSSyncCallback {
    void onSuccess(List<LocationModel> records);
    void onFailure(String error);
}
