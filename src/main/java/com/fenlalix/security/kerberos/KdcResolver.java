package com.fenlalix.security.kerberos;

/**
 * Chooses the KDC of a realm and is told how each call to it went.
 */
public interface KdcResolver {
    InetAddressAndPort getKdc(String realm) throws KerberosException, NoKdcAvailableException;

    void notifySuccess(InetAddressAndPort address, long startTime, long endTime);

    void notifyFailure(InetAddressAndPort address, long startTime, long endTime, Exception cause);

    long nextRetry(InetAddressAndPort address);
}
