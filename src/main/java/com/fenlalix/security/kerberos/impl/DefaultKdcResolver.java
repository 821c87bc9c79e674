/*
 * Picks a KDC for a realm by asking a ServiceStatusManager which configured KDCs are usable now.
 * Success and failure reports go to the same manager, so later lookups skip KDCs that are backing
 * off. The manager comes from a config property if one is set, otherwise from a process-wide
 * instance made at class load, otherwise from a new private instance.
 */
package com.fenlalix.security.kerberos.impl;

import com.fenlalix.security.kerberos.Config;
import com.fenlalix.security.kerberos.InetAddressAndPort;
import com.fenlalix.security.kerberos.KdcResolver;
import com.fenlalix.security.kerberos.KerberosException;
import com.fenlalix.security.kerberos.NoKdcAvailableException;
import com.fenlalix.security.kerberos.ServiceStatusManager;
import com.fenlalix.security.util.PrivilegedPropertyReader;
import com.fenlalix.security.util.logging.Log;
import com.fenlalix.security.util.logging.LogFactory;

import java.security.AccessController;

public class DefaultKdcResolver implements KdcResolver {
    public static final String CONFIGPROP_SERVICE_STATUS_MANAGER  = "jcsi.kerberos.servicestatusmanager";
    public static final String SYSPROP_SERVICE_STATUS_MANAGER_UNSHARED = "jcsi.kerberos.servicestatusmanager.unshared";

    public static final boolean HAS_3601 = true;

    private static final Log LOG = LogFactory.getLog(DefaultKdcResolver.class);
    
    /**
     * Shared by every resolver whose config names no manager; it is null when sharing is switched
     * off.
     */
    static ServiceStatusManager sharedServiceStatusManager = initializeSharedServiceStatusManager();

    private final Config config;
    private final ServiceStatusManager manager;

    public DefaultKdcResolver(Config config) {
        this.config = config;
        this.manager = getServiceStatusManager(config);
    }

    private static ServiceStatusManager initializeSharedServiceStatusManager() {
        PrivilegedPropertyReader pp = getSystemProp(SYSPROP_SERVICE_STATUS_MANAGER_UNSHARED);
        // Only a null result is checked, so any value of the unshared property, even false,
        // disables the shared manager.
        return pp.getStringValue() == null ? new DefaultServiceStatusManager() : null;
    }

    private static PrivilegedPropertyReader getSystemProp(final String name) {
        PrivilegedPropertyReader pp = new PrivilegedPropertyReader(name);
        try {
            // A SecurityException is swallowed so that class initialization cannot fail on it, and
            // the reader is returned either way.
            AccessController.doPrivileged(pp);
        } catch (SecurityException e) {
            // ignore
        }
        return pp;
    }

    /**
     * Synchronized because it reads the static shared field. A config value must be a
     * ServiceStatusManager, or the cast throws ClassCastException.
     */
    static synchronized ServiceStatusManager getServiceStatusManager(Config config) {
        // first check a possible property in a config file
        ServiceStatusManager manager = (ServiceStatusManager)config.getConfigProperties().getProperty(CONFIGPROP_SERVICE_STATUS_MANAGER);

        // if none then check for a shared manager
        if (manager == null) {
            manager = sharedServiceStatusManager;
        }
        
        // if still none then use a private instance
        if (manager == null) {
            // A private manager keeps failure history for this resolver alone, so other resolvers
            // do not back off from a KDC that this one saw fail.
            manager = new DefaultServiceStatusManager();
        }
        return manager;
    }

    public InetAddressAndPort getKdc(String realm) throws KerberosException, NoKdcAvailableException {
        LOG.debug("Resolving KDC for realm: "+realm);
        long nearestTry, t;
        InetAddressAndPort[] kdcs = config.getKdcs(realm);
        nearestTry = Long.MAX_VALUE;
        for (int i=0; i<kdcs.length; i++) {
            t = nextRetry(kdcs[i]);
            if (t == 0) {
                LOG.debug("Available KDC found: "+kdcs[i]);
                return kdcs[i];
            }
            if (t < nearestTry) {
                nearestTry = t;
            }
            LOG.debug("KDC not available: "+kdcs[i]);
        }
        // Carries the earliest retry time seen, so retry times of 5000 and 3000 give 3000. An
        // empty KDC list leaves it at Long.MAX_VALUE.
        throw new NoKdcAvailableException(nearestTry);
    }

    public void notifySuccess(InetAddressAndPort address, long startTime, long endTime) {
        manager.notifySuccess(address, startTime, endTime);
    }

    public void notifyFailure(InetAddressAndPort address, long startTime, long endTime, Exception cause) {
        manager.notifyFailure(address, startTime, endTime, cause);
    }

    public long nextRetry(InetAddressAndPort address) {
        return manager.nextRetry(address);
    }
}
