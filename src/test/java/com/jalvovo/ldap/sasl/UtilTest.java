/*
 * Checks the big-endian int helpers at an offset and with partial counts, including bytes with the
 * high bit set, and checks that counts above four are refused.
 */
package com.jalvovo.ldap.sasl;

import junit.framework.TestCase;

public class UtilTest extends TestCase {
    public void testNetworkByteOrder() {
        byte[] b = new byte[6];
        Util.intToNetworkByteOrder(0xFF80FF01, b, 1, 4);
        assertEquals(0xFF, b[1] & 0xff);
        assertEquals(1, b[4]);
        //high bytes within the value must not sign-extend over the bytes before them
        assertEquals(0xFF80FF01, Util.networkByteOrderToInt(b, 1, 4));
        // The two bytes from offset 3 are FF 01, which read back as 0xFF01.
        assertEquals(0xFF01, Util.networkByteOrderToInt(b, 3, 2));
        try {
            // The array has room for five bytes at offset 0, so the rejection must come from the
            // count limit.
            Util.intToNetworkByteOrder(1, b, 0, 5);
            fail("count 5 accepted");
        } catch (IllegalArgumentException e) {
            // expected
        }
        try {
            Util.networkByteOrderToInt(b, 0, 5);
            fail("count 5 accepted");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
