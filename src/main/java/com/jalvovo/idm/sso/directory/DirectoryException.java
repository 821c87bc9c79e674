/*
 * Adds no state of its own; it passes a message, and optionally a cause, unchanged to
 * SsoException.
 */
package com.jalvovo.idm.sso.directory;

import com.jalvovo.idm.sso.SsoException;

/**
 * The directory could not be read.
 */
public class DirectoryException extends SsoException {
    public DirectoryException(String message) {
        super(message);
    }

    public DirectoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
