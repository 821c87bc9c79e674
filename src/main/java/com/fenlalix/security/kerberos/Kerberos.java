/*
 * Obtains Kerberos tickets for the context's client principal by handing the AS exchange to Apache
 * Kerby's KrbClient. Both public initial-ticket methods turn their secret, a password or a single
 * key, into Kerby options and then call the private requestInitialTicket. That method asks the
 * resolver for the realm's KDC, talks to it over TCP, and reports the outcome and timing back to
 * the resolver. The resolver is built once per instance from the context's Config, so all
 * notifications of one instance go to the same resolver object.
 */
package com.fenlalix.security.kerberos;

import com.fenlalix.security.kerberos.creds.Credential;
import com.fenlalix.security.kerberos.creds.KeyTabEntry;
import com.fenlalix.security.kerberos.impl.CredentialUtil;
import com.fenlalix.security.kerberos.impl.DefaultKdcResolver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;

import org.apache.kerby.KOptions;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.client.KrbClient;
import org.apache.kerby.kerberos.kerb.client.KrbConfig;
import org.apache.kerby.kerberos.kerb.client.KrbOption;
import org.apache.kerby.kerberos.kerb.keytab.Keytab;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionKey;

/**
 * Kerberos requests made for the client principal of a context. The protocol work is
 * handed on to Apache Kerby's client, at the KDC that a DefaultKdcResolver picks.
 */
public class Kerberos {
    private final KerberosContext context;
    private final KdcResolver resolver;

    private Kerberos(KerberosContext context) {
        this.context = context;
        this.resolver = new DefaultKdcResolver(context.getConfig());
    }

    /**
     * Each call creates a new instance, and with it a new DefaultKdcResolver built from the
     * context's Config.
     */
    public static Kerberos getInstance(KerberosContext context) {
        return new Kerberos(context);
    }

    public KerberosContext getContext() {
        return context;
    }

    public Credential requestTicketGrantingTicket(KerberosPassword password, KDCOptions options,
                                                  Date startTime, Date endTime,
                                                  InetAddress[] hostAddresses, PaData[] preAuthData)
        throws KerberosException, IOException {
        // Passes the password's raw bytes on to CredentialUtil along with the caller's options,
        // times, addresses and pre-authentication data.
        return CredentialUtil.getTicketGrantingTicket(this, password.getBytes(), null, options,
                                                      startTime, endTime, hostAddresses, preAuthData);
    }

    public Credential requestInitialTicket(KerberosPassword password, PrincipalName target,
                                           KDCOptions options, Date startTime, Date endTime,
                                           InetAddress[] hostAddresses, PaData[] preAuthData)
        throws KerberosException, IOException {
        KOptions kOptions = new KOptions();
        kOptions.add(KrbOption.USE_PASSWD, Boolean.TRUE);
        // The bytes are decoded as UTF-8, the encoding KerberosPassword holds, and given to Kerby
        // as a plain string.
        kOptions.add(KrbOption.USER_PASSWD, new String(password.getBytes(), "UTF-8"));
        return requestInitialTicket(kOptions, target);
    }

    public Credential requestInitialTicket(KeyTabEntry key, PrincipalName target,
                                           KDCOptions options, Date startTime, Date endTime,
                                           InetAddress[] hostAddresses, PaData[] preAuthData)
        throws KerberosException, IOException {
        // Kerby takes keys only from a keytab file, so the key is written to a temporary one.
        File file = File.createTempFile("key", ".keytab");
        try {
            Keytab keytab = new Keytab();
            // The entry is named principal@realm through kerbyName and stamped with the current
            // time; the key version goes both into the entry and into the EncryptionKey.
            keytab.addEntry(new org.apache.kerby.kerberos.kerb.keytab.KeytabEntry(
                    kerbyName(key.getPrincipal()), KerberosTime.now(), key.getVersion(),
                    new EncryptionKey(key.getEncType(), key.getKey(), key.getVersion())));
            // The file has to stay on disk until requestTgt has returned, which is why deletion
            // waits for the finally block.
            keytab.store(file);
            KOptions kOptions = new KOptions();
            kOptions.add(KrbOption.USE_KEYTAB, Boolean.TRUE);
            kOptions.add(KrbOption.KEYTAB_FILE, file);
            return requestInitialTicket(kOptions, target);
        } finally {
            // Runs after success and after any exception, so the temporary keytab is not left
            // behind by a failed request.
            file.delete();
        }
    }

    /**
     * The AS exchange with the resolver's KDC for the realm, reported to the resolver with the
     * call's start and end times. A KDC that answers with an error counts as available.
     */
    private Credential requestInitialTicket(KOptions kOptions, PrincipalName target)
        throws KerberosException, IOException {
        String realm = context.getRealm();
        // May throw NoKdcAvailableException, as KdcResolver declares, before any network traffic
        // takes place.
        InetAddressAndPort kdc = resolver.getKdc(realm);
        KrbClient client = new KrbClient(new KrbConfig());
        client.setKdcHost(kdc.getAddress().getHostAddress());
        client.setKdcTcpPort(kdc.getPort());
        client.setAllowTcp(true);
        // Only TCP is used, on the KDC's configured port, because UDP is switched off here.
        client.setAllowUdp(false);
        client.setKdcRealm(realm);
        kOptions.add(KrbOption.CLIENT_PRINCIPAL, context.getPrincipal() + "@" + realm);
        kOptions.add(KrbOption.SERVER_PRINCIPAL, target + "@" + realm);
        // The start time is taken before init, so the reported duration covers client setup as
        // well as the exchange.
        long start = System.currentTimeMillis();
        try {
            client.init();
            Credential credential = new Credential(client.requestTgt(kOptions));
            resolver.notifySuccess(kdc, start, System.currentTimeMillis());
            return credential;
        } catch (KrbException e) {
            if (e.getCause() instanceof IOException) {
                // no answer from the KDC: Kerby wraps the transport's IOException
                resolver.notifyFailure(kdc, start, System.currentTimeMillis(), e);
                IOException ioe = new IOException("KDC " + kdc + " not reached: " + e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
            // Any other KrbException means the KDC did answer, so it is reported as working and
            // the error reaches the caller as a KerberosException.
            resolver.notifySuccess(kdc, start, System.currentTimeMillis());
            throw new KerberosException(e.getMessage(), e);
        }
    }

    private org.apache.kerby.kerberos.kerb.type.base.PrincipalName kerbyName(PrincipalName name) {
        return new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(name + "@" + context.getRealm());
    }
}
