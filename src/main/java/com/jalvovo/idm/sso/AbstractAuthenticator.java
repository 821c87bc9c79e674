/*
 * Server side of HTTP Negotiate authentication, hosted by a subclass that supplies settings
 * through getConfigParam and a ServletContext. initAuthenticator must run first: it reads the
 * idm.* settings, builds the Kerberos client context and directory settings exposed by getAuthCtx,
 * and obtains an accept-only SPNEGO credential from the service keytab. checkAuthentication then
 * handles each request with a fresh GSSContext over that shared credential. destroyAuthenticator
 * disposes the credential and clears both fields.
 */
package com.jalvovo.idm.sso;

import com.fenlalix.security.kerberos.Config;
import com.fenlalix.security.kerberos.InetAddressAndPort;
import com.fenlalix.security.kerberos.Kerberos;
import com.fenlalix.security.kerberos.KerberosContext;
import com.fenlalix.security.kerberos.PrincipalName;
import com.jalvovo.idm.sso.auth.FilterAuthContext;
import com.jalvovo.idm.sso.util.SsoLogger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Accepts SPNEGO (RFC 4559) with the JDK's GSS-API and the service keys from the keytab
 * named by idm.keytab.
 */
public abstract class AbstractAuthenticator {
    /**
     * The HTTP authentication scheme, sent as the challenge and expected as the prefix of the
     * Authorization header.
     */
    private static final String NEGOTIATE = "Negotiate";

    protected SsoLogger logger;

    /**
     * Set by initAuthenticator; it is null before that and after destroyAuthenticator.
     */
    private FilterAuthContext authCtx;

    /**
     * Accept-only SPNEGO credential shared by all requests; it is set in initAuthenticator and
     * disposed in destroyAuthenticator.
     */
    private GSSCredential credential;

    protected void initAuthenticator() throws ServletException {
        logger = new SsoLogger(getServletContext());
        // Each of these four settings must be present or a ServletException is thrown; the
        // idm.ad.* settings below are optional and may be null.
        String realm = getRequiredParam("idm.realm");
        String principal = getRequiredParam("idm.principal");
        String keytab = getRequiredParam("idm.keytab");
        String kdcs = getRequiredParam("idm.kdc");
        try {
            // KDCs: host[:port] separated by spaces, port 88 when absent
            List list = new ArrayList();
            StringTokenizer tokenizer = new StringTokenizer(kdcs);
            while (tokenizer.hasMoreTokens()) {
                String kdc = tokenizer.nextToken();
                // For example, idm.kdc "kdc1.example.com kdc2.example.com:750" yields kdc1 on port
                // 88 and kdc2 on port 750.
                int colon = kdc.indexOf(':');
                String host = colon < 0 ? kdc : kdc.substring(0, colon);
                int port = colon < 0 ? 88 : Integer.parseInt(kdc.substring(colon + 1));
                // Host names are resolved here, once; an unknown host is an IOException and makes
                // initialisation fail.
                list.add(new InetAddressAndPort(InetAddress.getByName(host), port));
            }
            Config config = new Config();
            // All the listed KDCs are registered under the single configured realm.
            config.setKdcs(realm, (InetAddressAndPort[])list.toArray(new InetAddressAndPort[list.size()]));
            int at = principal.indexOf('@');
            PrincipalName name = new PrincipalName(at < 0 ? principal : principal.substring(0, at));
            authCtx = new FilterAuthContext(realm, Kerberos.getInstance(new KerberosContext(realm, name, config)),
                                            getConfigParam("idm.ad.url"), getConfigParam("idm.ad.principal"),
                                            getConfigParam("idm.ad.password"));
        } catch (IOException e) {
            throw new ServletException("Bad KDC address in idm.kdc: " + kdcs, e);
        }

        // the acceptor credential, from a Subject that holds the service's keytab
        KerberosPrincipal service = new KerberosPrincipal(principal);
        // KeyTab.getInstance does not read the file, and exists() only checks that the file is
        // present; the keys themselves are read later by the GSS mechanism.
        KeyTab keys = KeyTab.getInstance(service, new File(keytab));
        if (!keys.exists()) {
            throw new ServletException("Keytab not found: " + keytab);
        }
        Subject subject = new Subject();
        subject.getPrincipals().add(service);
        subject.getPrivateCredentials().add(keys);
        try {
            // The credential is created inside the Subject so that the JDK's Kerberos mechanism
            // can find the service principal and its KeyTab among the Subject's credentials.
            credential = (GSSCredential)Subject.doAs(subject, new PrivilegedExceptionAction() {
                public Object run() throws GSSException {
                    // OID 1.3.6.1.5.5.2 selects SPNEGO; ACCEPT_ONLY yields a credential that can
                    // accept security contexts but not initiate them.
                    return GSSManager.getInstance().createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid[] {new Oid("1.3.6.1.5.5.2")}, GSSCredential.ACCEPT_ONLY);
                }
            });
        } catch (PrivilegedActionException e) {
            // The GSSException thrown inside run is unwrapped and kept as the cause.
            throw new ServletException("No acceptor credential for " + principal, e.getException());
        }
    }

    private String getRequiredParam(String param) throws ServletException {
        String value = getConfigParam(param);
        if (value == null) {
            throw new ServletException("Missing setting " + param);
        }
        return value;
    }

    protected void destroyAuthenticator() {
        try {
            // Relies on initAuthenticator having set the credential.
            credential.dispose();
        } catch (GSSException e) {
            SsoLogger.error(logger, "Could not dispose the acceptor credential", e);
        }
        credential = null;
        authCtx = null;
    }

    /**
     * One SPNEGO round: without a token the client is asked for one (401); an established
     * context leaves the status alone and stores the client's name in the request.
     */
    protected void checkAuthentication(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        String header = request.getHeader("Authorization");
        // The scheme match is case-sensitive and needs the trailing space, so a bare "Negotiate"
        // header also gets a fresh challenge.
        if (header == null || !header.startsWith(NEGOTIATE + " ")) {
            response.setHeader("WWW-Authenticate", NEGOTIATE);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        byte[] token;
        try {
            // The token is everything after the scheme with surrounding whitespace trimmed; for
            // example, "Negotiate YIIG..." decodes the base64 text "YIIG...".
            token = Base64.getDecoder().decode(header.substring(NEGOTIATE.length()).trim());
        } catch (IllegalArgumentException e) {
            SsoLogger.error(logger, "Negotiate token is not base64", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        try {
            // A new context is created for each request and no state is kept between rounds, so
            // every request has to carry a token that completes on its own.
            GSSContext context = GSSManager.getInstance().createContext(credential);
            byte[] reply = context.acceptSecContext(token, 0, token.length);
            if (reply != null) {
                // The reply is sent even when the context is established, so the client can verify
                // the server.
                response.setHeader("WWW-Authenticate", NEGOTIATE + " " + Base64.getEncoder().encodeToString(reply));
            }
            if (context.isEstablished()) {
                request.setAttribute(Sso.USER_PRINCIPAL_NAME, context.getSrcName().toString());
            } else {
                // a further round would be needed, with the reply token as the challenge
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
            context.dispose();
        } catch (GSSException e) {
            SsoLogger.error(logger, "SPNEGO token not accepted: " + e.getMessage(), e);
            // Any GSS failure, such as a token for another service or an expired ticket, is
            // answered with 403 rather than a new challenge.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    public FilterAuthContext getAuthCtx() {
        return authCtx;
    }

    /**
     * Returns the named setting, or null when it is absent; a null value makes getRequiredParam
     * fail.
     */
    protected abstract String getConfigParam(String param);

    protected abstract ServletContext getServletContext();
}
