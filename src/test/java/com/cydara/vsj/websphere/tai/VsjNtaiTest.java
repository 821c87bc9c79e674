/*
 * Tests VsjNtai against the shared TestKdc: which request paths it intercepts, the HTTP Negotiate
 * exchange with a real token obtained for alice, refusal of malformed tokens, and what cleanup
 * leaves behind. It also tests TaiAuthenticator's KDC list and keytab settings. Because init
 * returns -1 here, the ntai helper fills VsjNtai's private fields by reflection, using a
 * TaiAuthenticator, its logger, and include and exclude lists parsed by VsjNtai's own list method.
 */
package com.cydara.vsj.websphere.tai;

import com.fenlalix.security.kerberos.InetAddressAndPort;
import com.fenlalix.security.kerberos.TestKdc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.servlet.ServletException;

import junit.framework.TestCase;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class VsjNtaiTest extends TestCase {
    protected void setUp() throws Exception {
        // start() runs once per JVM; settings() needs the keytab and port it sets.
        TestKdc.start();
    }

    /** What init builds after the licence check, which refuses here, set by reflection. */
    private VsjNtai ntai(Properties props) throws Exception {
        VsjNtai ntai = new VsjNtai();
        // If init ever returns anything but -1, the helper fails here instead of overwriting
        // fields that init had set.
        assertEquals(-1, ntai.init(props));
        TaiAuthenticator auth = new TaiAuthenticator();
        auth.init(props);
        set(ntai, "auth", auth);
        set(ntai, "logger", auth.getLogger());
        // The method is not public, so it is found by its exact parameter types and invoked on
        // ntai with each setting name and its default.
        Method list = VsjNtai.class.getDeclaredMethod("getListFromParameter", new Class[] {String.class, String.class});
        list.setAccessible(true);
        set(ntai, "includeList", list.invoke(ntai, new Object[] {VsjNtai.INCLUDE, VsjNtai.DEFAULT_INCLUDE}));
        set(ntai, "excludeList", list.invoke(ntai, new Object[] {VsjNtai.EXCLUDE, VsjNtai.DEFAULT_EXCLUDE}));
        return ntai;
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // Uses the object's runtime class, so only fields declared directly on that class are
        // found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static MockHttpServletRequest request(String uri) {
        // A GET request with no headers, so it has no Authorization header unless a test adds one.
        return new MockHttpServletRequest("GET", uri);
    }

    public void testIsTargetInterceptor() throws Exception {
        VsjNtai ntai = ntai(TestKdc.settings());
        // With the default lists, /app/x is intercepted but /admin/x and /ibm/console are not.
        assertTrue(ntai.isTargetInterceptor(request("/app/x")));
        assertFalse(ntai.isTargetInterceptor(request("/admin/x")));
        assertFalse(ntai.isTargetInterceptor(request("/ibm/console")));

        Properties props = TestKdc.settings();
        // Several prefixes go in one setting, separated by spaces; /shop/cart is then intercepted.
        props.setProperty(VsjNtai.INCLUDE, "/app /shop");
        // Exclusion wins: /app/public/x lies under the included /app, yet it is refused.
        props.setProperty(VsjNtai.EXCLUDE, "/app/public");
        ntai = ntai(props);
        assertTrue(ntai.isTargetInterceptor(request("/shop/cart")));
        assertFalse(ntai.isTargetInterceptor(request("/app/public/x")));
        // /other matches no include prefix, so it is not intercepted.
        assertFalse(ntai.isTargetInterceptor(request("/other")));
    }

    public void testNegotiate() throws Exception {
        VsjNtai ntai = ntai(TestKdc.settings());
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // With no Authorization header the answer is 401, with a bare Negotiate challenge.
        assertEquals(401, ntai.negotiateAndValidateEstablishedTrust(request("/app"), resp));
        assertEquals("Negotiate", resp.getHeader("WWW-Authenticate"));

        // Runs as alice's JAAS subject, so JGSS finds her ticket-granting ticket in that subject.
        byte[] token = (byte[])Subject.doAs(TestKdc.login("alice", "alice-pw"), new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                GSSManager m = GSSManager.getInstance();
                // The host-based name HTTP@localhost stands for the HTTP/localhost service in the
                // keytab, and the OID selects SPNEGO.
                GSSContext c = m.createContext(m.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
                        new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
                // The first initSecContext call, with empty input, yields the initial token a
                // client sends.
                return c.initSecContext(new byte[0], 0, 0);
            }
        });
        MockHttpServletRequest req = request("/app");
        // The token goes base64-encoded after "Negotiate ", as the HTTP Negotiate scheme requires.
        req.addHeader("Authorization", "Negotiate " + Base64.getEncoder().encodeToString(token));
        resp = new MockHttpServletResponse();
        // A valid token gives 200 and a reply token; the name is then read from the same request
        // object, qualified with the realm.
        assertEquals(200, ntai.negotiateAndValidateEstablishedTrust(req, resp));
        assertTrue(resp.getHeader("WWW-Authenticate").startsWith("Negotiate "));
        assertEquals("alice@EXAMPLE.COM", ntai.getAuthenticatedUsername(req));

        // a token that is no SPNEGO token, and one that is no base64
        String[] bad = {"Negotiate YWJjZGVm", "Negotiate %%%"};
        for (int i = 0; i < bad.length; i++) {
            req = request("/app");
            req.addHeader("Authorization", bad[i]);
            // Any status except 200 passes, so only the refusal is checked and not its code; a new
            // request each time keeps alice's earlier success out of getAuthenticatedUsername.
            assertTrue(bad[i], ntai.negotiateAndValidateEstablishedTrust(req, new MockHttpServletResponse()) != 200);
            assertNull(ntai.getAuthenticatedUsername(req));
        }

        Field auth = VsjNtai.class.getDeclaredField("auth");
        auth.setAccessible(true);
        // After cleanup the authenticator must hold no context; the field is read through
        // reflection because there is no getter.
        ntai.cleanup();
        assertNull(((TaiAuthenticator)auth.get(ntai)).getAuthCtx());
    }

    public void testInitSettings() throws Exception {
        Properties props = TestKdc.settings();
        // A KDC given without a port gets 88, while :750 is kept, and the order of the list is
        // preserved.
        props.setProperty("idm.kdc", "127.0.0.1 127.0.0.1:750");
        TaiAuthenticator auth = new TaiAuthenticator();
        auth.init(props);
        // The KDCs are read back through the context's Kerberos config.
        InetAddressAndPort[] kdcs = auth.getAuthCtx().getKerberos().getContext().getConfig().getKdcs("EXAMPLE.COM");
        assertEquals(88, kdcs[0].getPort());
        assertEquals(750, kdcs[1].getPort());

        // a keytab file that is absent, and no keytab setting
        Properties[] bad = {TestKdc.settings(), TestKdc.settings()};
        bad[0].setProperty("idm.keytab", TestKdc.keytab.getAbsolutePath() + ".missing");
        bad[1].remove("idm.keytab");
        // Each bad setting must make init throw ServletException rather than return.
        for (int i = 0; i < bad.length; i++) {
            try {
                new TaiAuthenticator().init(bad[i]);
                fail("no keytab accepted");
            } catch (ServletException e) {
                // expected
            }
        }
    }
}
