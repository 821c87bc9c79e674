package com.jalvovo.idm.sso.directory;

/**
 * No directory entry has the name looked for.
 */
public class NameNotFoundException extends DirectoryException {
    public NameNotFoundException(String message) {
        super(message);
    }
}
