package com.fenlalix.security.util;

import java.security.PrivilegedAction;

/**
 * Reads a system property when run, e.g. through AccessController.doPrivileged.
 */
public class PrivilegedPropertyReader implements PrivilegedAction {
    private final String name;
    private String value;

    public PrivilegedPropertyReader(String name) {
        this.name = name;
    }

    public Object run() {
        value = System.getProperty(name);
        return value;
    }

    /**
     * @return the value read by run, null when absent or not yet read
     */
    public String getStringValue() {
        return value;
    }
}
