package com.fenlalix.security.kerberos;

import com.fenlalix.security.kerberos.jaas.KerberosPrincipal;

/**
 * A Kerberos principal name without its realm, e.g. "alice" or "HTTP/host".
 */
public class PrincipalName {
    private final int type;
    private final String name;

    public PrincipalName(String name) {
        this(KerberosPrincipal.KRB_NT_PRINCIPAL, name);
    }

    public PrincipalName(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public int nameType() {
        return type;
    }

    public String toString() {
        return name;
    }
}
