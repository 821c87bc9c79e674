/*
 * Obtains an initial Kerberos credential through Kerberos.requestInitialTicket, using either a
 * password or keytab keys tried one after another. getTicketGrantingTicket only fixes the target
 * to the ticket-granting service of the context's realm and passes every other argument through to
 * getInitialCred. A non-null password takes precedence, and the keys are consulted only when it is
 * null.
 */
package com.fenlalix.security.kerberos.impl;

import com.fenlalix.security.kerberos.KDCOptions;
import com.fenlalix.security.kerberos.Kerberos;
import com.fenlalix.security.kerberos.KerberosException;
import com.fenlalix.security.kerberos.KerberosPassword;
import com.fenlalix.security.kerberos.PaData;
import com.fenlalix.security.kerberos.PrincipalName;
import com.fenlalix.security.kerberos.creds.Credential;
import com.fenlalix.security.kerberos.creds.KeyTabEntry;
import com.fenlalix.security.kerberos.jaas.KerberosPrincipal;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

public class CredentialUtil {
    public static Credential getTicketGrantingTicket(Kerberos kerberos, byte[] password,
                                                     KeyTabEntry[] keys, KDCOptions options,
                                                     Date startTime, Date endTime,
                                                     InetAddress[] hostAddresses, PaData[] preAuthData)
        throws KerberosException, IOException {
        // The target is a service-instance name built from the realm, so a realm EXAMPLE.COM gives
        // krbtgt/EXAMPLE.COM.
        return getInitialCred(kerberos, password, keys,
                                        new PrincipalName(KerberosPrincipal.KRB_NT_SRV_INST, "krbtgt/" + kerberos.getContext().getRealm()),
                                        options, startTime, endTime, hostAddresses, preAuthData);
    }

    public static Credential getInitialCred(Kerberos k, byte[] password, KeyTabEntry[] keys, PrincipalName target,
                                            KDCOptions options, Date startTime, Date endTime, InetAddress[] hostAddresses, PaData[] preAuthData)
        throws KerberosException, IOException {
        // If we have a password then attempt authentication with that.
        if (password != null) {
            // With a password the keys array is ignored, and a failure propagates at once without
            // falling back to the keys.
            return k.requestInitialTicket(new KerberosPassword(password), target, options,
                                                  startTime, endTime, hostAddresses, preAuthData);
        }

        // No password, so try each key in the keytab in turn, returning the first success.
        // If all keys fail, the first failure is rethrown.
        Exception first = null;
        // keys must be non-null on this path, or keys.length throws NullPointerException. Keys are
        // tried in array order, and any exception other than KerberosException or IOException is
        // not caught and ends the loop.
        for (int i=0; i<keys.length; i++) {
            try {
                return k.requestInitialTicket(keys[i], target, options,
                                                      startTime, endTime, hostAddresses, preAuthData);
            } catch (KerberosException e) {
                if (first == null) {
                    first = e;
                }
            } catch (IOException e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        if (first instanceof KerberosException) { throw (KerberosException)first; }
        if (first instanceof IOException) { throw (IOException)first; }
        // Reached only when keys is empty, because every iteration either returns or records a
        // failure; the message then reads keys[].length = 0.
        throw new KerberosException("keys[].length = " + keys.length);
    }

}
