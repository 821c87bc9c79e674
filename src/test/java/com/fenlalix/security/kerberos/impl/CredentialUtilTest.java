package com.fenlalix.security.kerberos.impl;

import com.fenlalix.security.kerberos.KDCOptions;
import com.fenlalix.security.kerberos.Kerberos;
import com.fenlalix.security.kerberos.KerberosException;
import com.fenlalix.security.kerberos.KerberosTest;
import com.fenlalix.security.kerberos.PrincipalName;
import com.fenlalix.security.kerberos.TestKdc;
import com.fenlalix.security.kerberos.creds.KeyTabEntry;

import java.net.InetAddress;

import junit.framework.TestCase;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

public class CredentialUtilTest extends TestCase {
    private static final EncryptionType AES128 = EncryptionType.AES128_CTS_HMAC_SHA1_96;

    private static KeyTabEntry key(String password, EncryptionType type) throws Exception {
        // The entry has key version 1 and the type's numeric value.
        return new KeyTabEntry(new PrincipalName("alice"), 1, type.getValue(),
                EncryptionHandler.string2Key("alice@" + TestKdc.REALM, password, type).getKeyData());
    }

    public void testKeysInOrder() throws Exception {
        TestKdc.start();
        Kerberos k = KerberosTest.kerberos("alice", TestKdc.port, new DefaultServiceStatusManager());
        // Case 0 is a wrong key and then the right one; case 1 is the right password in a type
        // alice lacks, then a wrong key; case 2 has no keys at all.
        KeyTabEntry[][] keys = {{key("wrong", AES128), key("alice-pw", AES128)},
            {key("alice-pw", EncryptionType.DES3_CBC_SHA1_KD), key("wrong", AES128)}, {}};
        for (int i = 0; i < keys.length; i++) {
            try {
                CredentialUtil.getTicketGrantingTicket(k, null, keys[i], new KDCOptions(), null, null,
                        new InetAddress[0], null);
                // Only case 0 may succeed; reaching this line in any other case fails the test.
                assertEquals(0, i);  // the second key's ticket
            } catch (KerberosException e) {
                // Cases 1 and 2 must throw KerberosException; the message is also the assertion
                // text, so a failure shows it in full.
                assertTrue(i > 0);
                // the first failure: a key of a type alice lacks, not the wrong key
                assertEquals(e.getMessage(), -1, e.getMessage().indexOf("BAD_INTEGRITY"));
            }
        }
    }
}
