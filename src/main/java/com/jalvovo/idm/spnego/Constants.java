package com.jalvovo.idm.spnego;

public class Constants {
    /** The Kerberos 5 GSS mechanism. */
    public static final String KRB5 = "1.2.840.113554.1.2.2";
}
