package com.fenlalix.security.kerberos;

import java.util.HashMap;
import java.util.Map;

/**
 * Kerberos configuration: the KDCs of each realm and other named properties.
 */
public class Config {
    private final Map kdcs = new HashMap();
    private final ConfigProperties properties = new ConfigProperties();

    public void setKdcs(String realm, InetAddressAndPort[] addresses) {
        kdcs.put(realm, addresses);
    }

    /**
     * @throws KerberosConfigException when no KDC is configured for the realm
     */
    public InetAddressAndPort[] getKdcs(String realm) throws KerberosConfigException {
        InetAddressAndPort[] addresses = (InetAddressAndPort[])kdcs.get(realm);
        if (addresses == null) {
            throw new KerberosConfigException("No KDC configured for realm " + realm);
        }
        return addresses;
    }

    public ConfigProperties getConfigProperties() {
        return properties;
    }

    /**
     * Named configuration values, which may be objects such as a ServiceStatusManager.
     */
    public static class ConfigProperties {
        private final Map values = new HashMap();

        public Object getProperty(String name) {
            return values.get(name);
        }

        public void setProperty(String name, Object value) {
            values.put(name, value);
        }
    }
}
