/*
 * Checks that JsonUtils.merge returns the union of both objects' keys, with the second object's
 * value winning on a shared key: a, b and shared give length 3, and shared is "second".
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void mergeKeepsBothObjectsKeysAndTheSecondWins() throws JSONException {
        JSONObject merged = JsonUtils.merge(
                new JSONObject("{\"a\": 1, \"shared\": \"first\"}"),
                new JSONObject("{\"b\": 2, \"shared\": \"second\"}"));

        assertEquals(3, merged.length());
        assertEquals(1, merged.getInt("a"));
        assertEquals(2, merged.getInt("b"));
        assertEquals("second", merged.getString("shared"));
    }
}
