package com.fenlalix.security.util.logging;

/**
 * A logger that hands on to commons-logging.
 */
public class Log {
    private final org.apache.commons.logging.Log log;

    Log(org.apache.commons.logging.Log log) {
        this.log = log;
    }

    public void debug(Object message) {
        log.debug(message);
    }
}
