/*
 * Stand-in for the licence library's exception: thrown when a product has no valid licence.
 */
package com.fenlalix.security.util.licensing;

public class InvalidLicense extends Exception {
    public InvalidLicense(String message) {
        super(message);
    }
}
