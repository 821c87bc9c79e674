package com.fenlalix.security.kerberos;

/**
 * Every KDC of the realm is in back-off.
 */
public class NoKdcAvailableException extends KerberosException {
    private final long nextRetry;

    public NoKdcAvailableException(long nextRetry) {
        super("No KDC available before " + nextRetry);
        this.nextRetry = nextRetry;
    }

    public long getNextRetry() {
        return nextRetry;
    }
}
