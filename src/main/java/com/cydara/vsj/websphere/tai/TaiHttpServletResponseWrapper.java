package com.cydara.vsj.websphere.tai;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A wrapper for the HttpServletResponse that makes the status code of the
 * HTTP response available. Errors, redirects and buffer flushes are not
 * passed on to the wrapped response.
 */
class TaiHttpServletResponseWrapper extends HttpServletResponseWrapper {

 /**
  * Defaults to 200, the status when nothing sets one.
  */
 private int statusCode = HttpServletResponse.SC_OK;

  TaiHttpServletResponseWrapper(HttpServletResponse response) {
    super(response);
  }

  public int getStatus() {
    return statusCode;
  }

  public void setStatus(int sc) {
    statusCode = sc;
    super.setStatus(sc);
  }

  public void setStatus(int sc, String sm) {
    statusCode = sc;
    super.setStatus(sc, sm);
  }

  /**
   * Only the code is recorded; nothing is sent, so the wrapped response is not committed here.
   */
  public void sendError(int sc) {
    statusCode = sc;
  }

  public void sendError(int sc, String msg) {
    statusCode = sc;
  }

  /**
   * Dropped entirely, and the recorded status is left unchanged.
   */
  public void sendRedirect(String location) {
  }

  /**
   * Suppressed so the wrapped response is not committed during authentication.
   */
  public void flushBuffer() {
  }
}
