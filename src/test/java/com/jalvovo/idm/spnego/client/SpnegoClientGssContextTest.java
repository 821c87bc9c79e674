/*
 * Runs a real Kerberos handshake against a test KDC between the SPNEGO client context under test,
 * logged in as alice, and the JDK's own SPNEGO acceptor holding the service keytab. It then checks
 * per-message tokens in both directions and the DER form of the flag bit string, with negTokenTarg
 * supplying the server-side framing that the client expects on incoming tokens.
 */
package com.jalvovo.idm.spnego.client;

import com.fenlalix.security.kerberos.TestKdc;
import com.fenlalix.security.util.asn1.Asn1Decoder;
import com.fenlalix.security.util.asn1.Explicit;
import com.fenlalix.security.util.asn1.OctetString;
import com.fenlalix.security.util.asn1.Sequence;
import com.jalvovo.idm.spnego.Constants;
import com.jalvovo.idm.spnego.server.Util;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

import junit.framework.TestCase;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class SpnegoClientGssContextTest extends TestCase {
    /**
     * One manager serves both sides: it creates the client's target name and the acceptor's
     * credential and context.
     */
    private final GSSManager manager = GSSManager.getInstance();

    //a NegTokenTarg as a server sends it: [1] { SEQUENCE { [1] mech, [2] token } }
    private static byte[] negTokenTarg(String mech, byte[] token) throws Exception {
        Sequence seq = new Sequence();
        Explicit e = new Explicit(0x80, 1);
        e.add(new com.fenlalix.security.util.asn1.Oid(mech));
        seq.add(e);
        e = new Explicit(0x80, 2);
        e.add(new OctetString(token));
        seq.add(e);
        // The outer explicit tag 1 is the same one the test strips from the client's own tokens
        // with readSequence(tok, 0x80, 1), so both directions use one framing.
        e = new Explicit(0x80, 1);
        e.add(seq);
        return e.getEncoded();
    }

    public void testHandshakeAndMessages() throws Exception {
        TestKdc.start();
        final SpnegoClientGssContext client = new SpnegoClientGssContext(manager,
                manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
                new Oid(Constants.KRB5), null, GSSContext.DEFAULT_LIFETIME, null);
        client.requestMutualAuth(true);
        // The first call takes an empty input token and runs inside alice's login Subject, so the
        // Kerberos ticket comes from that login.
        byte[] init = (byte[]) Subject.doAs(TestKdc.login("alice", "alice-pw"), new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return client.initSecContext(new byte[0], 0, 0);
            }
        });
        KerberosPrincipal service = new KerberosPrincipal(TestKdc.SERVICE + "@" + TestKdc.REALM);
        Subject serviceSubject = new Subject();
        serviceSubject.getPrincipals().add(service);
        serviceSubject.getPrivateCredentials().add(KeyTab.getInstance(service, TestKdc.keytab));
        // The credential is created inside the service Subject so the JDK can find the keytab
        // added above; 1.3.6.1.5.5.2 is the SPNEGO mechanism OID, so the acceptor speaks SPNEGO
        // rather than bare krb5.
        final GSSContext acceptor = (GSSContext) Subject.doAs(serviceSubject, new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                return manager.createContext(manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid[] {new Oid("1.3.6.1.5.5.2")}, GSSCredential.ACCEPT_ONLY));
            }
        });
        byte[] reply = acceptor.acceptSecContext(init, 0, init.length);
        // With mutual authentication requested, the acceptor's reply is the last leg: null means
        // the client has no further token to send, and both sides must then be established.
        assertNull(client.initSecContext(reply, 0, reply.length));
        assertTrue(client.isEstablished());
        assertTrue(acceptor.isEstablished());
        assertEquals("alice@EXAMPLE.COM", acceptor.getSrcName().toString());

        //the JDK's SPNEGO context takes and gives bare krb5 per-message tokens (RFC 4178), so the
        //client's NegTokenTarg is opened here and the acceptor's tokens are wrapped in one
        byte[] tok = client.wrap("ping".getBytes("UTF-8"), 0, 4, new MessageProp(0, true));
        // Field [2] of the client's NegTokenTarg holds the bare krb5 wrap token that the acceptor
        // unwraps.
        tok = Asn1Decoder.readSequence(tok, 0x80, 1).getOctetString(2);
        assertEquals("ping", new String(acceptor.unwrap(tok, 0, tok.length, new MessageProp(0, true)), "UTF-8"));
        tok = negTokenTarg(Constants.KRB5, acceptor.wrap("pong".getBytes("UTF-8"), 0, 4, new MessageProp(0, true)));
        assertEquals("pong", new String(client.unwrap(tok, 0, tok.length, new MessageProp(0, true)), "UTF-8"));

        //a server naming another mech than the one in use is refused
        tok = negTokenTarg("1.2.840.48018.1.2.2", acceptor.wrap(new byte[1], 0, 1, new MessageProp(0, true)));
        try {
            client.unwrap(tok, 0, tok.length, new MessageProp(0, true));
            fail("other mech accepted");
        } catch (GSSException e) {
            // Testing for index > 0 rather than >= 0 requires the expected OID to appear after
            // some leading text in the message.
            assertTrue(e.getMessage(), e.getMessage().indexOf("expected oid " + Constants.KRB5) > 0);
        }
    }

    public void testFlagBits() throws Exception {
        //7 flags, delegation alone: the first flag is the highest bit, 1 bit unused
        Sequence seq = new Sequence();
        // Only flag 0 is set, giving 1000000 in 7 bits, which pads to byte 0x80 with 8 - 7 = 1
        // unused bit, so the BIT STRING is 03 02 01 80 inside SEQUENCE 30 04.
        seq.add(SpnegoClientGssContext.createBitString(new boolean[] {true, false, false, false, false, false, false}));
        assertEquals("30 04 03 02 01 80 ", Util.toString(seq.getEncoded()));
    }
}
