package com.cydara.vsj.websphere.tai;

import com.jalvovo.idm.sso.AbstractAuthenticator;
import com.jalvovo.idm.sso.WebLogicServletResponseWrapper;
import com.jalvovo.idm.sso.util.SsoLogger;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A specialisation of the Authenticator that uses a
 * TaiHttpServletResponseWrapper so that the status code returned from the
 * HTTP response can be made available to the trust association interceptor.
 */
public class TaiAuthenticator extends AbstractAuthenticator {

    private Properties config;

    SsoLogger getLogger() {
	return logger;
    }

    public void init(Properties props) throws ServletException {
	config = props;
	initAuthenticator();
    }

    void destroy() {
	destroyAuthenticator();
    }

    int authenticate(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException
    {
	// The outer wrapper records the status set during checkAuthentication and keeps errors,
	// redirects and flushes off the real response, so the interceptor can act on the result.
	TaiHttpServletResponseWrapper wrapper = new TaiHttpServletResponseWrapper(new WebLogicServletResponseWrapper(response,logger));
	checkAuthentication(request, wrapper);
	// 200 unless something during authentication set another status.
	return wrapper.getStatus();
    }

    protected String getConfigParam(String param) {
	// Calling this before init throws NullPointerException, since config is only set there.
	return config.getProperty(param);
    }

    protected ServletContext getServletContext() {
	return null;
    }
}
