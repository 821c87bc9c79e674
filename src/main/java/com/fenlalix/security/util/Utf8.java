/*
 * Encodes strings as UTF-8 and turns the checked exception into an unchecked one, since every Java
 * platform must support UTF-8.
 */
package com.fenlalix.security.util;

import java.io.UnsupportedEncodingException;

public class Utf8 {
    public static byte[] stringToBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 not supported");
        }
    }
}
