/*
 * Checked base class for Kerberos failures; the second constructor keeps the underlying cause.
 */
package com.fenlalix.security.kerberos;

public class KerberosException extends Exception {
    public KerberosException(String message) {
        super(message);
    }

    public KerberosException(String message, Throwable cause) {
        super(message, cause);
    }
}
