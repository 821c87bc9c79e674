/*
 * Checks that DefaultKdcResolver picks a realm's KDCs in configured order, skips any in back-off,
 * and throws NoKdcAvailableException with the soonest retry time once all are backing off.
 */
package com.fenlalix.security.kerberos.impl;

import com.fenlalix.security.kerberos.Config;
import com.fenlalix.security.kerberos.InetAddressAndPort;
import com.fenlalix.security.kerberos.NoKdcAvailableException;

import java.net.InetAddress;

import junit.framework.TestCase;

public class DefaultKdcResolverTest extends TestCase {
    public void testBackOff() throws Exception {
        InetAddressAndPort a = new InetAddressAndPort(InetAddress.getByName("127.0.0.1"), 88);
        InetAddressAndPort b = new InetAddressAndPort(InetAddress.getByName("127.0.0.2"), 88);
        DefaultServiceStatusManager manager = new DefaultServiceStatusManager();
        Config config = new Config();
        config.setKdcs("EXAMPLE.COM", new InetAddressAndPort[] {a, b});
        config.getConfigProperties().setProperty(DefaultKdcResolver.CONFIGPROP_SERVICE_STATUS_MANAGER, manager);
        DefaultKdcResolver resolver = new DefaultKdcResolver(config);
        // With no failure recorded, the first configured KDC is chosen.
        assertSame(a, resolver.getKdc("EXAMPLE.COM"));
        long now = System.currentTimeMillis();
        // The failure lasted 60000 ms, and the KDC waits as long again after it ends.
        resolver.notifyFailure(a, now, now + 60000, null);  // back until now + 120000
        assertSame(b, resolver.getKdc("EXAMPLE.COM"));
        // A 30000 ms failure brings b back sooner than a.
        resolver.notifyFailure(b, now, now + 30000, null);  // back until now + 60000
        try {
            resolver.getKdc("EXAMPLE.COM");
            fail("KDC in back-off chosen");
        } catch (NoKdcAvailableException e) {
            // The exception carries b's retry time, the sooner of the two.
            assertEquals(now + 60000, e.getNextRetry());
        }
    }
}
