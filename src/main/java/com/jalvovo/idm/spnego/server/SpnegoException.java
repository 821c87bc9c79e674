/*
 * Checked error for SPNEGO processing, carrying only a message.
 */
package com.jalvovo.idm.spnego.server;

public class SpnegoException extends Exception {
    public SpnegoException(String message) {
        super(message);
    }
}
