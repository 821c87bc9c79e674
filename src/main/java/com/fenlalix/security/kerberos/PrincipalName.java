package com.fenlalix.security.kerberos;

/**
 * A Kerberos principal name without its realm, e.g. "alice" or "HTTP/host".
 */
public class PrincipalName {
    /** The default name type, KRB_NT_PRINCIPAL. */
    public static final int KRB_NT_PRINCIPAL = 1;

    private final int type;
    private final String name;

    public PrincipalName(String name) {
        this(KRB_NT_PRINCIPAL, name);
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
