/*
 * Starts an Apache Kerby KDC once per JVM and publishes its port and the exported service keytab
 * in static fields that other tests read. start() chooses a port, creates the principals, exports
 * the service keys and writes a krb5.conf, so that JAAS login and JGSS reach this same KDC.
 * settings() must be called only after start(), because it reads keytab; login() returns a Subject
 * holding a user's tickets for client-side GSS.
 */
package com.fenlalix.security.kerberos;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * The tests' KDC: Apache Kerby's SimpleKdcServer on a free loopback TCP port, started once per
 * JVM, with users alice and bob and the service HTTP/localhost, whose keys are in KEYTAB.
 */
public class TestKdc {
    public static final String REALM = "EXAMPLE.COM";
    public static final String SERVICE = "HTTP/localhost";
    /**
     * Set by start(); it stays 0 until then.
     */
    public static int port;
    /**
     * Null until start() has run; settings() dereferences it.
     */
    public static File keytab;

    /**
     * Non-null once the KDC has started, which is what the guard in start() tests.
     */
    private static SimpleKdcServer kdc;

    /**
     * synchronized so that concurrent callers cannot start two servers; every call after the first
     * returns at once.
     */
    public static synchronized void start() throws Exception {
        if (kdc != null) {
            return;
        }
        // mkdirs returns false without failing when the directory already exists.
        File dir = new File("target/kdc");
        dir.mkdirs();
        // Port 0 asks the OS for a free port; the socket is closed again so the KDC can bind that
        // port.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm(REALM);
        kdc.setKdcTcpPort(port);
        // TCP only, in line with udp_preference_limit = 1 in the file below, which makes the JDK
        // client use TCP.
        kdc.setAllowUdp(false);
        // init applies the settings above, and start opens the port before any principal is
        // created.
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice", "alice-pw");
        kdc.createPrincipal("bob", "bob-pw");
        // The service is created without a password, so its keys are reached only through the
        // exported keytab.
        kdc.createPrincipal(SERVICE);
        keytab = new File(dir, "http.keytab");
        // Deleted first so that the file holds only this run's keys.
        keytab.delete();
        kdc.exportPrincipal(SERVICE, keytab);
        // the JDK's Kerberos reads this file
        File conf = new File(dir, "jdk-krb5.conf");
        FileWriter w = new FileWriter(conf);
        // Declares one realm, with its KDC at the loopback port chosen above.
        w.write("[libdefaults]\n default_realm = " + REALM + "\n udp_preference_limit = 1\n"
                + "[realms]\n " + REALM + " = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
        w.close();
        // A JVM-wide property; it is set here so that it is in place before login() and the GSS
        // code run.
        System.setProperty("java.security.krb5.conf", conf.getAbsolutePath());
    }

    /** The settings that TaiAuthenticator and VsjUserRegistry read. */
    public static Properties settings() {
        // A new object on each call, so a test can change it without affecting other tests.
        Properties props = new Properties();
        props.setProperty("idm.realm", REALM);
        props.setProperty("idm.principal", SERVICE + "@" + REALM);
        props.setProperty("idm.keytab", keytab.getAbsolutePath());
        props.setProperty("idm.kdc", "127.0.0.1:" + port);
        return props;
    }

    /** Logs a user in with the JDK's Krb5LoginModule. */
    public static Subject login(final String user, final String password) throws Exception {
        // Returns the same entry for any name, so the "test" name below needs no JAAS file, and
        // the empty options make Krb5LoginModule ask the handler for name and password.
        Configuration conf = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap())};
            }
        };
        CallbackHandler handler = new CallbackHandler() {
            // Answers name and password callbacks and ignores every other kind.
            public void handle(Callback[] callbacks) throws IOException {
                for (int i = 0; i < callbacks.length; i++) {
                    if (callbacks[i] instanceof NameCallback) {
                        ((NameCallback)callbacks[i]).setName(user);
                    } else if (callbacks[i] instanceof PasswordCallback) {
                        ((PasswordCallback)callbacks[i]).setPassword(password.toCharArray());
                    }
                }
            }
        };
        // The tickets end up in the Subject passed here; a wrong password makes login throw
        // LoginException.
        LoginContext lc = new LoginContext("test", new Subject(), handler, conf);
        lc.login();
        return lc.getSubject();
    }
}
