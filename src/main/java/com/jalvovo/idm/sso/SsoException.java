/*
 * Checked error for single sign-on failures, optionally wrapping the underlying cause.
 */
package com.jalvovo.idm.sso;

public class SsoException extends Exception {
    public SsoException(String message) {
        super(message);
    }

    public SsoException(String message, Throwable cause) {
        super(message, cause);
    }
}
