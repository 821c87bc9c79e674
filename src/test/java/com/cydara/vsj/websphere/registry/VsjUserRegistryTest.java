/*
 * Exercises VsjUserRegistry against live services: the shared TestKdc and an in-memory UnboundID
 * LDAP server, which is loaded from stubs/ad.ldif, started on first use and then reused by every
 * later test. setUp first asserts that initialize refuses for want of a licence. It then fills the
 * registry's private fields by reflection from a TaiAuthenticator built on the same settings. The
 * tests cover password checks, pattern searches with a limit, qualifying names with the realm,
 * looking up a user's groups, and the two calls the registry does not support.
 */
package com.cydara.vsj.websphere.registry;

import com.fenlalix.security.kerberos.TestKdc;
import com.fenlalix.security.util.licensing.InvalidLicense;
import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.cydara.vsj.websphere.tai.TaiAuthenticator;
import com.jalvovo.idm.sso.auth.AdGroupMapper;
import com.jalvovo.idm.sso.auth.FilterAuthContext;
import com.jalvovo.idm.sso.util.NameAndRealmFactory;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import junit.framework.TestCase;

public class VsjUserRegistryTest extends TestCase {
    /**
     * Static so that one server serves the whole JVM: JUnit 3 makes a new instance for each test
     * method, so an instance field would start a server per test.
     */
    private static InMemoryDirectoryServer ad;
    /**
     * A new registry for each test method, because each test method runs in its own instance.
     */
    private VsjUserRegistry registry = new VsjUserRegistry();

    protected void setUp() throws Exception {
        // Must come before TestKdc.settings(), which reads the keytab file that start() sets.
        TestKdc.start();
        if (ad == null) {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            // A null schema turns off schema checking, so the LDIF entries need not fit any
            // standard schema.
            config.setSchema(null);
            // Port 0 lets the OS choose a free loopback port; getListenPort reports it below.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                    InetAddress.getByName("127.0.0.1"), 0, null));
            // These must match the idm.ad.principal and idm.ad.password values set below, or the
            // bind is refused.
            config.addAdditionalBindCredentials("cn=reader,dc=example,dc=com", "reader-pw");
            ad = new InMemoryDirectoryServer(config);
            // The true argument clears existing entries before the import; the path is relative to
            // the working directory.
            ad.importFromLDIF(true, "stubs/ad.ldif");
            ad.startListening();
        }
        Properties props = TestKdc.settings();
        props.setProperty("idm.ad.url", "ldap://127.0.0.1:" + ad.getListenPort());
        props.setProperty("idm.ad.principal", "cn=reader,dc=example,dc=com");
        props.setProperty("idm.ad.password", "reader-pw");
        // Any other outcome fails setUp: success reaches fail, and an exception with a cause other
        // than InvalidLicense fails the assertion.
        try {
            registry.initialize(props);
            fail("licence check passed");
        } catch (CustomRegistryException e) {
            assertTrue(e.getCause() instanceof InvalidLicense);
        }
        // what initialize builds after the check
        TaiAuthenticator authenticator = new TaiAuthenticator();
        authenticator.init(props);
        // Each name passed to set must be a field declared on VsjUserRegistry itself, or
        // getDeclaredField throws NoSuchFieldException.
        FilterAuthContext ctx = authenticator.getAuthCtx();
        set("mapper", new AdGroupMapper(ctx));
        set("narFactory", new NameAndRealmFactory(ctx.getRealm()));
        set("kerberosConfig", ctx.getKerberos().getContext().getConfig());
        set("webSphereRealm", "VSJ");
        set("userListAttr", "sAMAccountName");
        set("groupListAttr", "cn");
    }

    private void set(String name, Object value) throws Exception {
        // setAccessible lets the test write fields that are not public; getDeclaredField finds no
        // inherited fields.
        Field f = VsjUserRegistry.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(registry, value);
    }

    /**
     * Sorts in place and returns the same list, so the comparisons do not depend on the order in
     * which the registry returns names.
     */
    private static List sorted(List list) {
        Collections.sort(list);
        return list;
    }

    public void testCheckPassword() throws Exception {
        // A good password returns the name as given, alice without a realm; a wrong one must throw
        // PasswordCheckFailedException.
        assertEquals("alice", registry.checkPassword("alice", "alice-pw"));
        try {
            registry.checkPassword("alice", "wrong");
            fail("wrong password accepted");
        } catch (PasswordCheckFailedException e) {
            // expected
        }
    }

    public void testUsersAndGroupsByPattern() throws Exception {
        // The second argument limits the count: 0 returned both users here, while 1 cuts the
        // result to a single entry.
        assertEquals(Arrays.asList(new String[] {"alice", "bob"}), sorted(registry.getUsers("*", 0).getList()));
        // The pattern a*e matches alice but not bob, so * also works as a wildcard inside a
        // pattern.
        assertEquals(Arrays.asList(new String[] {"alice"}), registry.getUsers("a*e", 0).getList());
        assertEquals(1, registry.getUsers("*", 1).getList().size());
        // filter specials other than * are matched as themselves
        assertEquals(0, registry.getUsers("(*", 0).getList().size());
        assertEquals(Arrays.asList(new String[] {"admins", "staff"}), sorted(registry.getGroups("*", 0).getList()));
        assertEquals(1, registry.getGroups("*", 1).getList().size());
    }

    public void testNames() throws Exception {
        // Unique ids add the context's realm to a bare name; getUserSecurityName gives a qualified
        // id back unchanged.
        assertEquals("alice@EXAMPLE.COM", registry.getUniqueUserId("alice"));
        assertEquals("alice@EXAMPLE.COM", registry.getUserSecurityName("alice@EXAMPLE.COM"));
        // Group display names are qualified in the same way as user ids.
        assertEquals("admins@EXAMPLE.COM", registry.getGroupDisplayName("admins"));
        // The validity checks accept both bare and qualified names, and an unknown user is simply
        // false.
        assertTrue(registry.isValidUser("alice"));
        assertTrue(registry.isValidGroup("staff@EXAMPLE.COM"));
        assertFalse(registry.isValidUser("nobody"));
        try {
            // The name part is empty here, and the registry must report that as
            // CustomRegistryException.
            registry.getUniqueUserId("@EXAMPLE.COM");
            fail("name without a name part accepted");
        } catch (CustomRegistryException e) {
            // expected
        }
    }

    public void testGroupsFromTokenGroups() throws Exception {
        // The expected ids come from getUniqueGroupId itself, so the test follows however ids are
        // formed; admins sorts before staff, matching the sorted result.
        List groups = Arrays.asList(new String[] {registry.getUniqueGroupId("admins"),
                                                  registry.getUniqueGroupId("staff")});
        assertEquals(groups, sorted(registry.getGroupsForUser("alice")));
        // subList(1, 2) is just the staff id: bob is expected in staff only, and a qualified user
        // name is accepted here.
        assertEquals(groups.subList(1, 2), registry.getUniqueGroupIds("bob@EXAMPLE.COM"));
    }

    public void testUnsupported() throws Exception {
        try {
            // Even a null certificate array must give CertificateMapNotSupportedException rather
            // than some other error.
            registry.mapCertificate(null);
            fail("certificate mapped");
        } catch (CertificateMapNotSupportedException e) {
            // expected
        }
        try {
            // Listing a group's members must throw NotImplementedException.
            registry.getUsersForGroup("staff", 0);
            fail("group members listed");
        } catch (NotImplementedException e) {
            // expected
        }
    }
}
