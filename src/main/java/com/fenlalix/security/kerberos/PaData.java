package com.fenlalix.security.kerberos;

/**
 * Pre-authentication data of a ticket request. None is sent by the callers.
 */
public class PaData {
}
