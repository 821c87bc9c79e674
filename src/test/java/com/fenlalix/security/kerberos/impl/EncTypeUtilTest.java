/*
 * Pins isCompatible: a 0 on either side matches, as do equal values and the pairs 1–3 and 3–2,
 * while 3–16, 17–18 and 23–1 do not.
 */
package com.fenlalix.security.kerberos.impl;

import junit.framework.TestCase;

public class EncTypeUtilTest extends TestCase {
    public void testIsCompatible() {
        assertTrue(EncTypeUtil.isCompatible(1, 3));
        assertTrue(EncTypeUtil.isCompatible(3, 2));
        assertFalse(EncTypeUtil.isCompatible(3, 16));
        assertTrue(EncTypeUtil.isCompatible(0, 18));
        assertTrue(EncTypeUtil.isCompatible(17, 0));
        assertTrue(EncTypeUtil.isCompatible(17, 17));
        assertFalse(EncTypeUtil.isCompatible(17, 18));
        assertFalse(EncTypeUtil.isCompatible(23, 1));
    }
}
