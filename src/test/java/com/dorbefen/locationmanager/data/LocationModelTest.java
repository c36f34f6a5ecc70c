/*
 * Checks how LocationModel.getJson reads stored text: object text gives a JSONObject, array text
 * gives a JSONArray, and text that is neither gives null.
 */
package com.dorbefen.locationmanager.data;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LocationModelTest {

    private static Object jsonOf(String text) {
        return new LocationModel(null, 1, "uuid", "2026-01-01T00:00:00.000Z", text).getJson();
    }

    @Test
    public void storedTextBecomesAnObjectAnArrayOrNothing() {
        assertTrue(jsonOf("{\"latitude\": 1}") instanceof JSONObject);
        assertTrue(jsonOf("[1, 2]") instanceof JSONArray);
        assertNull(jsonOf("latitude"));
    }
}
