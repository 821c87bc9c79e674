/*
 * Stand-in for the traditional WebSphere type of the same name, which the served WebSphere API
 * jar lacks. It declares only the methods that VsjNtai implements, so that it compiles and
 * runs outside WebSphere.
 */
package com.ibm.websphere.security;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public abstract class WebSphereBaseTrustAssociationInterceptor {
    public abstract int init(Properties props);

    public abstract void cleanup();

    public abstract boolean isTargetInterceptor(HttpServletRequest req)
        throws WebTrustAssociationException;

    public abstract void validateEstablishedTrust(HttpServletRequest req)
        throws WebTrustAssociationFailedException;

    public abstract String getAuthenticatedUsername(HttpServletRequest req)
        throws WebTrustAssociationUserException;
}
