/*
 * Reports how an operation ended: onSuccess with no result, or onFailure with an error message.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSCallback {
    void onSuccess();
    void onFailure(String error);
}
