/*
 * Checks HttpResponse.isSuccess on status codes alone: 200, 201 and 204 succeed, while 202 and 301
 * do not, even though 202 is a 2xx code.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpResponseTest {

    @Test
    public void only200201And204Succeed() {
        for (int status : new int[]{200, 201, 204}) {
            assertTrue("status " + status, new HttpResponse(status, "").isSuccess());
        }
        for (int status : new int[]{202, 301}) {
            assertFalse("status " + status, new HttpResponse(status, "").isSuccess());
        }
    }
}
