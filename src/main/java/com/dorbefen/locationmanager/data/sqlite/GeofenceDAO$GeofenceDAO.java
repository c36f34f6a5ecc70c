/*
 * Package-private holder of unlock, which returns its argument as is, null included.
 */
package com.dorbefen.locationmanager.data.sqlite;

/**
 * Inner string step of the package's decoder pairs. It decodes nothing: the text is handed on
 * unchanged.
 */
class GeofenceDAO$GeofenceDAO {
    static String unlock(String text) {
        return text;
    }
}
