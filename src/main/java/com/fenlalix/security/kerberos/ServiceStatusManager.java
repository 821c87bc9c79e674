package com.fenlalix.security.kerberos;

/**
 * Keeps the availability history of services such as KDCs.
 */
public interface ServiceStatusManager {
    void notifySuccess(InetAddressAndPort address, long startTime, long endTime);

    void notifyFailure(InetAddressAndPort address, long startTime, long endTime, Exception cause);

    /**
     * @return 0 when the service may be tried now, else the time of the next retry
     */
    long nextRetry(InetAddressAndPort address);
}
