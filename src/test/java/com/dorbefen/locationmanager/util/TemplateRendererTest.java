/*
 * Checks TemplateRenderer: each <%=key%> is replaced by that key's value from the map, and text
 * that only resembles a tag passes through. An unknown key throws IllegalArgumentException, and a
 * tag with no closing %> throws IllegalStateException.
 */
package com.dorbefen.locationmanager.util;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.HashMap;

import org.junit.Test;

public class TemplateRendererTest {

    private static String render(String template) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "Ada");
        params.put("city", "London");
        return new TemplateRenderer(template).render(params);
    }

    @Test
    public void tagsAreFilledAndOtherTextPassesUnchanged() throws IOException {
        assertEquals("Hello Ada from London!", render("Hello <%=name%> from <%=city%>!"));
        // A lone <, a %, <p> and <%x without = form no tag, so the string comes back as given.
        assertEquals("a < b, 5% <p> <%x", render("a < b, 5% <p> <%x"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingKeyIsRejected() throws IOException {
        render("Hello <%=surname%>");
    }

    @Test(expected = IllegalStateException.class)
    public void anUnclosedTagIsRejected() throws IOException {
        render("Hello <%=name");
    }
}
