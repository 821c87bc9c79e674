/*
 * Creates this package's Log over a commons-logging logger for the given class.
 */
package com.fenlalix.security.util.logging;

public class LogFactory {
    public static Log getLog(Class c) {
        return new Log(org.apache.commons.logging.LogFactory.getLog(c));
    }
}
