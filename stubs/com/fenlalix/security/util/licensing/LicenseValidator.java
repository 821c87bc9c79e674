/*
 * Stand-in for the licence check, whose library and licence server are not available. It always
 * refuses: no setting, key or date makes it pass.
 */
package com.fenlalix.security.util.licensing;

public class LicenseValidator {
    public static void check(String product) throws InvalidLicense {
        throw new InvalidLicense("No valid licence for " + product);
    }
}
