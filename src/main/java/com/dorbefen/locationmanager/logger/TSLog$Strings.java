/*
 * Package-private holder of notice, which returns its argument unchanged, unlike TSLog.notice,
 * which adds a prefix.
 */
package com.dorbefen.locationmanager.logger;

/**
 * Inner string step of the package's decoder pairs. It decodes nothing: the text is handed on
 * unchanged.
 */
class TSLog$Strings {
    static String notice(String text) {
        return text;
    }
}
