/*
 * Checks the package's own JSONObject and JSONArray. A nested object built with chained put calls
 * is printed with toString and parsed back with its numbers, strings, escaped quote and keys
 * intact. Strict getters throw JSONException on missing, null, mistyped or malformed input, while
 * the opt getters return defaults.
 */
package com.gallavio.org.json.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JSONObjectTest {

    @Test
    public void parsesAndPrintsNestedValuesAsThisPackagesTypes() throws Exception {
        JSONObject req = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray items = new JSONArray();
        items.put(7).put("a").put(new JSONObject().put("id", 5L));
        data.put("items", items);
        data.put("name", "x\"y");
        req.put("data", data);

        JSONObject back = new JSONObject(req.toString());
        JSONArray backItems = back.getJSONObject("data").getJSONArray("items");
        assertEquals(3, backItems.length());
        // The cast shows that a small integer parses back as an Integer, while the stored 5L is
        // read through getLong.
        assertEquals(Integer.valueOf(7), (Integer) backItems.get(0));
        assertEquals("a", backItems.getString(1));
        assertEquals(5L, ((JSONObject) backItems.get(2)).getLong("id"));
        // The quote inside the name must be escaped when printed and unescaped when parsed.
        assertEquals("x\"y", back.getJSONObject("data").getString("name"));

        Set<Object> keys = new HashSet<Object>();
        // keys returns an Enumeration; it is collected into a set because the order of keys is not
        // checked.
        for (Enumeration e = back.getJSONObject("data").keys(); e.hasMoreElements();) {
            keys.add(e.nextElement());
        }
        assertEquals(new HashSet<Object>(java.util.Arrays.asList("items", "name")), keys);
    }

    @Test
    public void gettersThrowWhereCallersCatchAndOptReturnsDefaults() throws Exception {
        JSONObject o = new JSONObject("{\"n\":null,\"s\":\"t\",\"num\":12}");
        String[] missingOrNull = { "missing", "n" };
        // A missing key and a key holding JSON null both make getString throw.
        for (String key : missingOrNull) {
            try {
                o.getString(key);
                fail("getString(" + key + ") must throw");
            } catch (JSONException expected) {
            }
        }
        try {
            o.getJSONObject("s");
            fail("a string is not an object");
        } catch (JSONException expected) {
        }
        try {
            new JSONObject("{not json");
            fail("bad text must throw");
        } catch (JSONException expected) {
        }
        assertSame("", o.optString("missing"));
        assertNull(o.optString("missing", null));
        // getString turns the number 12 into "12" rather than throwing.
        assertEquals("12", o.getString("num"));
        assertEquals(3L, o.optLong("missing", 3L));
        // optJSONObject gives null for a value that is a string, and has is true for a key whose
        // value is null.
        assertNull(o.optJSONObject("s"));
        assertTrue(o.has("n"));
    }
}
