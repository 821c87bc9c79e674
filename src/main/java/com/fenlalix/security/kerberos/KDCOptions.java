package com.fenlalix.security.kerberos;

/**
 * The KDC options of a ticket request. Only the defaults are used.
 */
public class KDCOptions {
}
