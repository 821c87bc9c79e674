/*
 * An immutable holder: each field is set once by the constructor and each getter returns it as
 * stored, with no checks, copies or defaults, so a null passed in comes back as null. The three ad
 * fields carry the directory settings; realm and kerberos carry the rest.
 */
package com.jalvovo.idm.sso.auth;

import com.fenlalix.security.kerberos.Kerberos;

/**
 * What the authenticator's settings give its users: the realm, a Kerberos for the service
 * principal and the directory settings.
 */
public class FilterAuthContext {
    private final String realm;
    private final Kerberos kerberos;
    private final String adUrl;
    private final String adPrincipal;
    private final String adPassword;

    public FilterAuthContext(String realm, Kerberos kerberos, String adUrl, String adPrincipal,
                             String adPassword) {
        this.realm = realm;
        this.kerberos = kerberos;
        this.adUrl = adUrl;
        this.adPrincipal = adPrincipal;
        this.adPassword = adPassword;
    }

    public String getRealm() {
        return realm;
    }

    public Kerberos getKerberos() {
        return kerberos;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getAdPrincipal() {
        return adPrincipal;
    }

    public String getAdPassword() {
        return adPassword;
    }
}
