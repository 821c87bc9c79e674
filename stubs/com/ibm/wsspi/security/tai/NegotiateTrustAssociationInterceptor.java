/*
 * Stand-in for the traditional WebSphere type of the same name, which the served WebSphere API
 * jar lacks. It declares only the methods that VsjNtai implements beyond its base class.
 */
package com.ibm.wsspi.security.tai;

import com.ibm.websphere.security.WebTrustAssociationFailedException;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface NegotiateTrustAssociationInterceptor {
    int negotiateAndValidateEstablishedTrust(HttpServletRequest req, HttpServletResponse resp)
        throws WebTrustAssociationFailedException;

    Subject getSubject() throws WebTrustAssociationFailedException;
}
