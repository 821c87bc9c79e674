package com.jalvovo.idm.sso;

import com.jalvovo.idm.sso.util.SsoLogger;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response wrapper that passes everything on to the wrapped response.
 */
public class WebLogicServletResponseWrapper extends HttpServletResponseWrapper {
    public WebLogicServletResponseWrapper(HttpServletResponse response, SsoLogger logger) {
        super(response);
    }
}
