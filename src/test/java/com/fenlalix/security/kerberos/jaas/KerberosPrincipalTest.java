/*
 * Checks that a KerberosPrincipal given no realm takes jcsi.kerberos.realm when it is set and
 * java.security.krb5.realm otherwise, and that equality also compares the name type.
 */
package com.fenlalix.security.kerberos.jaas;

import java.util.Properties;

import junit.framework.TestCase;

public class KerberosPrincipalTest extends TestCase {
    public void testDefaultRealm() {
        // The properties are copied and restored in finally, so the realm settings do not leak
        // into other tests.
        Properties saved = (Properties)System.getProperties().clone();
        try {
            // Cleared so that only java.security.krb5.realm can supply the realm.
            System.clearProperty("jcsi.kerberos.realm");
            System.setProperty("java.security.krb5.realm", "KRB5.COM");
            assertEquals("alice@KRB5.COM", new KerberosPrincipal("alice").getName());
            System.setProperty("jcsi.kerberos.realm", "JCSI.COM");
            assertEquals("alice@JCSI.COM", new KerberosPrincipal("alice").getName());
        } finally {
            System.setProperties(saved);
        }
    }

    public void testEquals() {
        KerberosPrincipal p = new KerberosPrincipal("HTTP/h@X.COM", KerberosPrincipal.KRB_NT_SRV_HST);
        assertEquals(p, new KerberosPrincipal("HTTP/h@X.COM", KerberosPrincipal.KRB_NT_SRV_HST));
        // The same name without KRB_NT_SRV_HST is a different principal.
        assertFalse(p.equals(new KerberosPrincipal("HTTP/h@X.COM")));
    }
}
