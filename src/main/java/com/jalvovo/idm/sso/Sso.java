package com.jalvovo.idm.sso;

import javax.servlet.http.HttpServletRequest;

public class Sso {
    /**
     * The request attribute that holds the authenticated client's name@REALM.
     */
    public static final String USER_PRINCIPAL_NAME = "com.jalvovo.idm.sso.userPrincipalName";

    /**
     * @return the client's name as name@REALM, or null when the request is not authenticated
     */
    public static String getFormattedUserPrincipalName(HttpServletRequest req) {
        return (String)req.getAttribute(USER_PRINCIPAL_NAME);
    }
}
