/*
 * Pins the back-off arithmetic: the next retry is the failure's end plus its interval, and each
 * further failure doubles the interval, up to eight hours.
 */
package com.fenlalix.security.kerberos.impl;

import com.fenlalix.security.kerberos.InetAddressAndPort;

import java.net.InetAddress;

import junit.framework.TestCase;

public class DefaultServiceStatusManagerTest extends TestCase {
    public void testBackOffDoublesUpToEightHours() throws Exception {
        InetAddressAndPort a = new InetAddressAndPort(InetAddress.getByName("127.0.0.1"), 88);
        DefaultServiceStatusManager m = new DefaultServiceStatusManager();
        long t = System.currentTimeMillis() + 1000000;  // ahead, so still in back-off
        long hour = 60 * 60 * 1000;
        // A 200 ms failure means waiting 200 ms more after its end.
        m.notifyFailure(a, t, t + 200, null);
        assertEquals(t + 400, m.nextRetry(a));
        // The 200 ms interval doubles to 400, counted from t + 300.
        m.notifyFailure(a, t + 300, t + 300, null);
        assertEquals(t + 700, m.nextRetry(a));
        m = new DefaultServiceStatusManager();
        m.notifyFailure(a, t, t + 5 * hour, null);
        // 5 hours doubled is 10, cut to 8, so the retry is at t + 6 + 8 hours.
        m.notifyFailure(a, t + 6 * hour, t + 6 * hour, null);  // 10 hours, capped at 8
        assertEquals(t + 14 * hour, m.nextRetry(a));
    }
}
