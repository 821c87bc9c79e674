package com.jalvovo.idm.sso.util;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs to the servlet context, or to commons-logging when there is none. The static methods
 * accept a null logger and then log nothing.
 */
public class SsoLogger {
    private static final Log LOG = LogFactory.getLog(SsoLogger.class);

    private final ServletContext context;

    public SsoLogger(ServletContext context) {
        this.context = context;
    }

    public static void debug(SsoLogger logger, String message) {
        if (logger != null) {
            if (logger.context != null) {
                logger.context.log(message);
            } else {
                LOG.debug(message);
            }
        }
    }

    public static void error(SsoLogger logger, String message, Throwable t) {
        if (logger != null) {
            if (logger.context != null) {
                logger.context.log(message, t);
            } else {
                LOG.error(message, t);
            }
        }
    }
}
