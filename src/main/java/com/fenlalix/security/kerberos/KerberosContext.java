package com.fenlalix.security.kerberos;

/**
 * The client principal and realm of Kerberos requests, with the configuration they use.
 */
public class KerberosContext {
    private final String realm;
    private final PrincipalName principal;
    private final Config config;

    public KerberosContext(String realm, PrincipalName principal, Config config) {
        this.realm = realm;
        this.principal = principal;
        this.config = config;
    }

    public String getRealm() {
        return realm;
    }

    public PrincipalName getPrincipal() {
        return principal;
    }

    public Config getConfig() {
        return config;
    }
}
