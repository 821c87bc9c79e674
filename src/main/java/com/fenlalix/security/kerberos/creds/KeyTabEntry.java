/*
 * Holds one keytab key exactly as given, with no checks: the principal without its realm, the key
 * version number, the numeric encryption type and the raw key bytes.
 */
package com.fenlalix.security.kerberos.creds;

import com.fenlalix.security.kerberos.PrincipalName;

/**
 * One key of a keytab: the principal, key version, encryption type and key bytes.
 */
public class KeyTabEntry {
    private final PrincipalName principal;
    private final int version;
    private final int encType;
    private final byte[] key;

    public KeyTabEntry(PrincipalName principal, int version, int encType, byte[] key) {
        this.principal = principal;
        this.version = version;
        this.encType = encType;
        // The array is kept by reference, so later changes made by the caller show through getKey.
        this.key = key;
    }

    public PrincipalName getPrincipal() {
        return principal;
    }

    public int getVersion() {
        return version;
    }

    public int getEncType() {
        return encType;
    }

    public byte[] getKey() {
        return key;
    }
}
