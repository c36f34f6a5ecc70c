/*
 * Package-private holder of decode, which returns its argument as is, null included.
 */
package com.dorbefen.locationmanager.logger;

/**
 * Outer string step of the package's decoder pairs. It decodes nothing: the text is handed on
 * unchanged.
 */
class LogStrings$Decoder {
    static String decode(String text) {
        return text;
    }
}
