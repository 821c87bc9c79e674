/*
 * Checks OptionsHandler over a string map: values are trimmed, "true" in any case is true while
 * "yes" is false, a default covers a missing key, and getStrings splits on spaces into lower case.
 */
package com.fenlalix.security.kerberos.jaas;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class OptionsHandlerTest extends TestCase {
    public void testOptions() {
        Map map = new HashMap();
        map.put("a", " TRUE ");
        map.put("b", "yes");
        map.put("c", "false");
        map.put("s", "  x  ");
        map.put("t", "DES3 AES128");
        OptionsHandler o = new OptionsHandler(map);
        assertTrue(o.getBoolean("a"));
        assertFalse(o.getBoolean("b", true));
        assertTrue(o.getBoolean("none", true));
        // For an array of keys the first present key decides: "none" is absent, so c gives false
        // despite the later a.
        assertFalse(o.getBoolean(new String[] {"none", "c", "a"}, true));
        assertTrue(o.getBoolean(new String[] {"none", "a", "c"}));
        assertEquals("x", o.getString("s"));
        String[] t = o.getStrings("t");
        assertEquals(2, t.length);
        assertEquals("des3", t[0]);
        assertEquals("aes128", t[1]);
    }
}
