package com.fenlalix.security.kerberos;

/**
 * The Kerberos configuration is missing or wrong, e.g. a realm without KDCs.
 */
public class KerberosConfigException extends KerberosException {
    public KerberosConfigException(String message) {
        super(message);
    }
}
