package com.fenlalix.security.kerberos;

import com.fenlalix.security.kerberos.creds.Credential;

import java.net.InetAddress;

import junit.framework.TestCase;

public class KerberosTest extends TestCase {
    protected void setUp() throws Exception {
        TestKdc.start();
    }

    private Kerberos kerberos(String user) throws Exception {
        Config config = new Config();
        config.setKdcs(TestKdc.REALM, new InetAddressAndPort[] {
            new InetAddressAndPort(InetAddress.getByName("127.0.0.1"), TestKdc.port)});
        return Kerberos.getInstance(new KerberosContext(TestKdc.REALM, new PrincipalName(user), config));
    }

    public void testTicketGrantingTicketByPassword() throws Exception {
        Credential c = kerberos("alice").requestTicketGrantingTicket(
                new KerberosPassword("alice-pw".getBytes("UTF-8")), new KDCOptions(), null, null,
                new InetAddress[0], null);
        assertEquals("krbtgt/EXAMPLE.COM", c.getTicket().getTicket().getSname().getName());
        try {
            kerberos("alice").requestTicketGrantingTicket(new KerberosPassword("wrong".getBytes("UTF-8")),
                    new KDCOptions(), null, null, new InetAddress[0], null);
            fail("wrong password accepted");
        } catch (KerberosException e) {
            // expected
        }
    }
}
