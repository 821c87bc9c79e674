/*
 * Tests a ticket-granting-ticket request by password against the shared TestKdc, and the back-off
 * that a failed KDC connection records. The static kerberos helper builds a client for one realm
 * with a single loopback KDC and a given status manager; CredentialUtilTest reuses it.
 */
package com.fenlalix.security.kerberos;

import com.fenlalix.security.kerberos.creds.Credential;
import com.fenlalix.security.kerberos.impl.DefaultKdcResolver;
import com.fenlalix.security.kerberos.impl.DefaultServiceStatusManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import junit.framework.TestCase;

public class KerberosTest extends TestCase {
    protected void setUp() throws Exception {
        TestKdc.start();
    }

    /** A Kerberos for the user at the KDC on the port, with the manager's back-off history. */
    public static Kerberos kerberos(String user, int port, ServiceStatusManager manager) throws Exception {
        // Only this KDC is configured for the realm; the manager goes into the config properties
        // so that failures are recorded where the test can read them.
        Config config = new Config();
        config.setKdcs(TestKdc.REALM, new InetAddressAndPort[] {
            new InetAddressAndPort(InetAddress.getByName("127.0.0.1"), port)});
        config.getConfigProperties().setProperty(DefaultKdcResolver.CONFIGPROP_SERVICE_STATUS_MANAGER, manager);
        // The client is built from a context made of the realm, the user's principal and the
        // config.
        return Kerberos.getInstance(new KerberosContext(TestKdc.REALM, new PrincipalName(user), config));
    }

    private Credential tgt(Kerberos kerberos, String password) throws Exception {
        // The password is passed as UTF-8 bytes, and the address list is empty.
        return kerberos.requestTicketGrantingTicket(new KerberosPassword(password.getBytes("UTF-8")),
                new KDCOptions(), null, null, new InetAddress[0], null);
    }

    public void testTicketGrantingTicketByPassword() throws Exception {
        ServiceStatusManager manager = new DefaultServiceStatusManager();
        Kerberos alice = kerberos("alice", TestKdc.port, manager);
        // Success returns a ticket whose server is krbtgt/EXAMPLE.COM.
        assertEquals("krbtgt/EXAMPLE.COM", tgt(alice, "alice-pw").getTicket().getTicket().getSname().getName());
        try {
            tgt(alice, "wrong");
            fail("wrong password accepted");
        } catch (KerberosException e) {
            // expected
        }
        // The port was free a moment ago, so a connection to it is expected to be refused.
        ServerSocket s = new ServerSocket(0);  // a port with nothing listening
        s.close();
        InetAddressAndPort kdc = new InetAddressAndPort(InetAddress.getByName("127.0.0.1"), s.getLocalPort());
        long now = System.currentTimeMillis();
        // This failure lasted one hour and ended two hours ago, so its one-hour back-off ran out
        // an hour ago, but the interval stays on record.
        manager.notifyFailure(kdc, now - 3 * 3600000, now - 2 * 3600000, null);  // over, but remembered
        try {
            // The failed connection shows up as IOException; the manager doubles the remembered
            // hour to two hours, counted from this failure, so the next retry falls after now plus
            // one hour.
            tgt(kerberos("alice", s.getLocalPort(), manager), "alice-pw");
            fail("ticket without a KDC");
        } catch (IOException e) {
            assertTrue(manager.nextRetry(kdc) > now + 3600000);  // the hour's back-off doubled
        }
    }
}
