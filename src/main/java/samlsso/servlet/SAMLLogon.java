package samlsso.servlet;

import com.bea.xbean.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.security.auth.login.LoginException;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.opensaml.SAMLResponse;

import weblogic.servlet.security.ServletAuthentication;

/**
 * The servlet checks the submitted domain account against the AuthMap table
 * of an SQL Server database and then logs the user in to weblogic, according
 * to the request submitted from the logon page.
 * <p>
 * Upon successful authentication, a redirect URL and the user identity as a
 * SAML token are written to an auto logon form as hidden parameters, and sent
 * back to the browser for automatically submitting to the target URL. The
 * target URL is retrieved from the <code>ssotarget</code> request parameter
 * or session attribute. Upon failed authentication, the error page is
 * returned back to the browser.
 * </p>
 * 
 * <p>
 * If the target URL is not present in the current request or in the session,
 * the welcome page is returned to the browser. The pages, the key store and
 * the database are set with the servlet init parameters
 * <code>logon-page</code>, <code>logon-error-page</code>,
 * <code>welcome-page</code>, <code>path</code>, <code>password</code>,
 * <code>alias</code>, <code>db-url</code>, <code>username</code> and
 * <code>userpwd</code>.
 * </p>
 */

public class SAMLLogon implements Servlet {
	private SAMLUtil util;
	private String logonPage;
	private String errPage;
	private String welcomePage;
	private String dbUrl;
	private String userName;
	private String userPwd;

	private static final String TARGET_URL = "ssotarget";
	/**
	 * The auto logon form posts the token under this name, so it must match the filter's
	 * token-type.
	 */
	private static final String TOKEN_TYPE = "SAML.Assertion";

	public void init(ServletConfig config) throws ServletException {
		try {
			util = new SAMLUtil(config.getInitParameter("path"), config.getInitParameter("password"), config
					.getInitParameter("alias"));
			logonPage = config.getInitParameter("logon-page");
			errPage = config.getInitParameter("logon-error-page");
			welcomePage = config.getInitParameter("welcome-page");
			dbUrl = config.getInitParameter("db-url");
			userName = config.getInitParameter("username");
			userPwd = config.getInitParameter("userpwd");
		} catch (Exception e) {
			throw new ServletException("Failed to construct SAMLUtil " + e);
		}
	}

	public ServletConfig getServletConfig() {
		return null;
	}

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {		
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		HttpSession session = request.getSession(true);

		String userid = request.getRemoteUser();
		String target = request.getParameter(TARGET_URL);
		try {
			// if logined, redirect browser to target page
			if (userid != null) {
				// Once a user is logged in, the credential check is skipped and the token is
				// issued directly.
				sendAutoLogonPage(request, response);
				return;
			}

			// Write ssotarget as a session attribute when redirected by
			// another servlet
			if (target != null)
				session.setAttribute(TARGET_URL, target);

			// check user's credential
			String domainName = request.getParameter("j_domainname");
			String uid = request.getParameter("j_username");
			String pwd = request.getParameter("j_password");

			// Only uid and pwd are required. Without them the logon page is shown again.
			if (uid == null || pwd == null) {
				sendLogonPage(request, response);
				return;
			}
			
			try {

				// For example, domain "uaastest" and user "jdoe" give "uaastest\\jdoe".
				String userDomainName = domainName + "\\" + uid;
				StringBuffer userId = new StringBuffer();
				AuthMapDA authMapDA = new AuthMapDA(dbUrl, userName, userPwd);
				// The AuthMap check runs before the WebLogic login, so an account missing from the
				// table is rejected before its password is tried.
				boolean isUserInAuthMap = authMapDA.checkAuthMap(userDomainName, userId);
				if (!isUserInAuthMap) {
					throw new LoginException("User login failed! " + "DomainAccount: " + userDomainName
							+ " does not exist in AuthMap");
				}

				// The password itself is checked by WebLogic. Any result other than AUTHENTICATED
				// goes to the error page along with the result code.
				int result = ServletAuthentication.login(uid, pwd, request, response);
				if (result != ServletAuthentication.AUTHENTICATED) {
					throw new LoginException("User login failed! "
							+ "Error Code [ref weblogic.servlet.security.ServletAuthentication]: " + result);
				}
			} catch (LoginException ex) {
				// Only login failures reach the error page. Any other exception is wrapped as a
				// ServletException below.
				sendErrorPage(request, response, ex);
				return;
			}

			sendAutoLogonPage(request, response);
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	public String getServletInfo() {
		return null;
	}

	public void destroy() {
	}

	private void sendWelcomePage(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		request.getRequestDispatcher(welcomePage).forward(request, response);
	}

	private void sendErrorPage(HttpServletRequest request, HttpServletResponse response, Exception ex)
			throws ServletException, IOException {
		request.setAttribute("javax.servlet.error.exception", ex);
		request.getRequestDispatcher(errPage).forward(request, response);
	}

	private void sendLogonPage(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		request.getRequestDispatcher(logonPage).forward(request, response);
	}

	private void sendAutoLogonPage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The request parameter takes precedence over the value saved in the session.
		String target = request.getParameter(TARGET_URL);
		Object target_sess = request.getSession().getAttribute(TARGET_URL);

		// fall back to the target saved in the session
		if (target == null && target_sess != null) {
			target = String.valueOf(target_sess);
		}

		// A token is only written for a local target. Otherwise, or with no target at all, the
		// welcome page is shown.
		if (target != null && isLocalTarget(request, target)) {
			SAMLResponse r = util.getSAMLResponse(request.getRemoteUser(), false);
			// Base64 encode
			String token = new String(Base64.encode(r.toString().getBytes("UTF-8")), "UTF-8");
			// create a form to auto submit
			String autoLogonPage = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n<html>\n<head>\n"
					+ "<title>SSO Auto Logon Form</title>\n</head>\n" + "<body onLoad=\"document.autologon.submit();\">\n"
					+ "<p></p>\n" + "<form name=autologon action=\"" + escapeHtml(target) + "\" method=POST>\n"
					+ "<input type=\"hidden\" name=\"" + TOKEN_TYPE + "\" " + "value=" + token + ">\n" + "</form>\n"
					+ "</body>\n" + "</html>\n";
			// This drops any buffered output so the form is the only body. Per the servlet API, it
			// throws IllegalStateException if the response is already committed.
			response.resetBuffer();
			response.getWriter().print(autoLogonPage);// auto submitting form to the target URL
			// Remove the attribute so consecutive request would be okay
			request.getSession(true).removeAttribute(TARGET_URL);
			return;
		} else {
			request.getRequestDispatcher(welcomePage).forward(request, response); // forward to welcome page
		}
	}

	// Only a relative target, or an http(s) one on this server's host, is given the token
	private static boolean isLocalTarget(HttpServletRequest request, String target) {
		try {
			URI uri = new URI(target);
			if (uri.getHost() == null)
				return uri.getScheme() == null;
			return uri.getScheme().matches("(?i)https?") && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	// Escapes text for use inside an HTML attribute value
	private static String escapeHtml(String s) {
		// Handles the five characters that are significant in a quoted attribute. For example,
		// a&b" becomes a&amp;b&quot;. All other characters are copied unchanged.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
