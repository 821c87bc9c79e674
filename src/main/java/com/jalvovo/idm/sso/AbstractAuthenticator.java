package com.jalvovo.idm.sso;

import com.jalvovo.idm.sso.auth.FilterAuthContext;
import com.jalvovo.idm.sso.util.SsoLogger;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractAuthenticator {
    protected SsoLogger logger;

    protected void initAuthenticator() throws ServletException {
        throw new UnsupportedOperationException("issue 5");
    }

    protected void destroyAuthenticator() {
        throw new UnsupportedOperationException("issue 5");
    }

    protected void checkAuthentication(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        throw new UnsupportedOperationException("issue 5");
    }

    public FilterAuthContext getAuthCtx() {
        throw new UnsupportedOperationException("issue 5");
    }

    protected abstract String getConfigParam(String param);

    protected abstract ServletContext getServletContext();
}
