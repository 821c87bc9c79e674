/*
 * Tracks KDC health for each host and computes an exponential back-off time after failures.
 * Records are keyed by InetAddress alone, so different ports on one host share a record. Each
 * public method synchronizes on the manager, which guards the map and its records.
 */
package com.fenlalix.security.kerberos.impl;

import com.fenlalix.security.kerberos.InetAddressAndPort;
import com.fenlalix.security.kerberos.ServiceStatusManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class DefaultServiceStatusManager implements ServiceStatusManager {
    public static final boolean HAS_3609 = true;

    private final Map map = new HashMap();

    public synchronized void notifySuccess(InetAddressAndPort address, long startTime, long endTime) {
        InetAddress ia = address.getAddress();

        ServiceRecord record = (ServiceRecord)map.get(ia);
        if (record == null) {
            record = new ServiceRecord();
            map.put(ia, record);
        }
        record.setSuccess(startTime, endTime);
    }

    public synchronized void notifyFailure(InetAddressAndPort address, long startTime, long endTime, Exception cause) {
        InetAddress ia = address.getAddress();

        ServiceRecord record = (ServiceRecord)map.get(ia);
        if (record == null) {
            record = new ServiceRecord();
            map.put(ia, record);
        }
        record.setFailure(startTime, endTime);
    }

    public synchronized long nextRetry(InetAddressAndPort address) {
        ServiceRecord record = (ServiceRecord)map.get(address.getAddress());
        return record == null ? 0 : record.nextRetry();
    }

    private static class ServiceRecord {
        private static final long MAX_COUNTER = 1000 * 60 * 60 * 8;  // eight hours in milliseconds

        private long lastRetry = 0;
        private long counter = 0;

        protected void setSuccess(long startTime, long endTime) {
            // A success that ended before the last failure leaves lastRetry in place, but counter
            // is always cleared, so the next failure starts the wait afresh from its own duration.
            if (endTime > lastRetry) {
                lastRetry = 0;
            }
            counter = 0;
        }

        private void setFailure(long startTime, long endTime) {
            if (lastRetry < startTime) {  // a call might have started before a failure was notified
                // The first failure waits as long as the failed call took and each later failure
                // doubles the wait, up to MAX_COUNTER. A call from 1000 to 1200 gives a wait of
                // 200, and the next failure gives 400. A call that started before the last
                // recorded failure ended does not grow the wait, so overlapping failures count
                // once.
                counter = counter == 0 ? elapsed(startTime, endTime) : Math.min(2*counter, MAX_COUNTER);
            }
            if (endTime > lastRetry) {
                // don't change counter
                lastRetry = endTime;
            }
        }

        private long elapsed(long startTime, long endTime) {
            if (endTime <= startTime) {  // zero time elapsed
                return 1;  // minimum - 1 millisecond
            } else {
                return endTime - startTime;
            }
        }

        private long nextRetry()
        {
           // Times are milliseconds since the epoch, and the value returned is an absolute time. A
           // lastRetry of 0 means no failure is recorded since the last success.
           if (lastRetry != 0 && (lastRetry + counter >= System.currentTimeMillis())) {
            // service is (or could be) down - return next retry
            return (lastRetry + counter);
           }
           // service is up or we can retry now
           return 0L;
        }
    }
}
