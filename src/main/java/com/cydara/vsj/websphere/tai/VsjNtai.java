/*
 * Acts as a WebSphere trust association interceptor. It picks requests by URI prefix, runs a
 * TaiAuthenticator against the live request and response, and returns the HTTP status that the
 * authenticator's response wrapper recorded. The authenticator, the logger and both prefix lists
 * are set only by a successful init, so the other methods rely on init having returned 0. cleanup
 * releases the authenticator.
 */
package com.cydara.vsj.websphere.tai;

import com.fenlalix.security.util.licensing.InvalidLicense;
import com.fenlalix.security.util.licensing.LicenseValidator;
import com.ibm.websphere.security.WebSphereBaseTrustAssociationInterceptor;
import com.ibm.websphere.security.WebTrustAssociationException;
import com.ibm.websphere.security.WebTrustAssociationFailedException;
import com.ibm.websphere.security.WebTrustAssociationUserException;
import com.ibm.wsspi.security.tai.NegotiateTrustAssociationInterceptor;
import com.jalvovo.idm.sso.Sso;
import com.jalvovo.idm.sso.util.SsoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * we implement NegotiateTrustAssociationInterceptor, rather than
 * TrustAssociationInterceptor, so that the HTTP response is available
 * while authenticating.
 */
public class VsjNtai extends WebSphereBaseTrustAssociationInterceptor
	implements NegotiateTrustAssociationInterceptor {

	public static final String INCLUDE = "idm.tai.include";

	public static final String EXCLUDE = "idm.tai.exclude";

	public static final String DEFAULT_INCLUDE = "/";

	public static final String DEFAULT_EXCLUDE = "/admin /ibm";

	private TaiAuthenticator auth;
	
	private SsoLogger logger;

	private String[] includeList;

	private String[] excludeList;

	/**
	 * Returns 0 on success and -1 if the license check or the authenticator setup throws. The
	 * prefix lists are built only after the authenticator exists, because their values are read
	 * from its configuration properties.
	 */
	public int init(Properties props) {
		try {
			LicenseValidator.check("vsj.websphere");
			auth = new TaiAuthenticator();
			auth.init(props);
		} catch (ServletException e) {
			System.err.println("Exception during initialization: " + e);
			return -1;
		} catch (InvalidLicense err) {
			System.err.println("VSJ TAI initialization failure: " + err);
			return -1;
		}
		logger = auth.getLogger();
		includeList = getListFromParameter(INCLUDE, DEFAULT_INCLUDE);
		excludeList = getListFromParameter(EXCLUDE, DEFAULT_EXCLUDE);
		return 0;

	}
	
	/**
	 * Splits the property on whitespace into prefixes, using the default only when the property is
	 * absent. For example, the exclude default "/admin /ibm" gives {"/admin", "/ibm"}. A property
	 * that is present but blank yields an empty array, not the default.
	 */
	private String[] getListFromParameter(String parameter, String defaultValue) {
		String value = auth.getConfigParam(parameter);
		SsoLogger.debug(logger, parameter + ": " + value + " (default: " + defaultValue + ")");
		List list = new ArrayList();
		StringTokenizer tokenizer = new StringTokenizer(value != null? value : defaultValue);
	        while (tokenizer.hasMoreTokens()) {
		     list.add(tokenizer.nextToken());
		}
		return (String[])list.toArray(new String[list.size()]);
	}

	public void cleanup() {
		auth.destroy();
	}

	/**
	 * The status is the last code passed to setStatus or sendError on the wrapper, or 200 when
	 * neither was called. I/O and servlet failures are logged and rethrown as
	 * WebTrustAssociationFailedException.
	 */
	public int negotiateAndValidateEstablishedTrust(HttpServletRequest req,
			HttpServletResponse resp)
			throws WebTrustAssociationFailedException {
		int status;
		try {
			status = auth.authenticate(req, resp);
			SsoLogger.debug(logger, "HTTP status code: " + status);
			return status;
		} catch (IOException e) {
        		SsoLogger.error(logger, "An I/O error was detected handling the GET request.", e);
			throw new WebTrustAssociationFailedException("IOException: " + e);
		} catch (ServletException e) {
        		SsoLogger.error(logger, "The GET request could not be handled.", e);
			throw new WebTrustAssociationFailedException(
					"ServletException: " + e);
		}
	}

	public Subject getSubject() throws WebTrustAssociationFailedException {
		return null;
	}

	/**
	 * Exclusions are checked first, so they win over inclusions. With the defaults, "/ibm/console"
	 * also starts with "/" but is rejected by "/ibm". Matching is plain startsWith, so
	 * "/administrator" is excluded by "/admin" too.
	 */
	public boolean isTargetInterceptor(HttpServletRequest req) throws WebTrustAssociationException {
		String uri = req.getRequestURI();
		// check if the URI is in the exclude list, and ignore it if so
		for (int i = 0, len = excludeList.length; i < len; i++) {
			if (uri.startsWith(excludeList[i])) {
				SsoLogger.debug(logger, "Ignoring application in exclude list: " + uri);
				return false;
			}
		}
		// check if the URI is in the include list, and return true if so
		for (int i = 0, len = includeList.length; i < len; i++) {
			if (uri.startsWith(includeList[i])) {
				SsoLogger.debug(logger, "Protecting application in include list: " + uri);
				return true;
			}
		}
		// otherwise, ignore it
		SsoLogger.debug(logger, "Ignoring application not in include list: " + uri);
		return false;
	}

	public void validateEstablishedTrust(HttpServletRequest req)
			throws WebTrustAssociationFailedException {
	}

	public String getAuthenticatedUsername(HttpServletRequest req)
			throws WebTrustAssociationUserException {
		// The formatted principal name comes from the request and is logged and returned
		// unchanged.
		String value = Sso.getFormattedUserPrincipalName(req);
		SsoLogger.debug(logger, "Authenticated username: " + value);
		return value;
	}
}
