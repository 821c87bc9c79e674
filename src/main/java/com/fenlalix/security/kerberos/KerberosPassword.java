package com.fenlalix.security.kerberos;

/**
 * A password given as its UTF-8 bytes.
 */
public class KerberosPassword {
    private final byte[] password;

    public KerberosPassword(byte[] password) {
        this.password = password;
    }

    public byte[] getBytes() {
        return password;
    }
}
