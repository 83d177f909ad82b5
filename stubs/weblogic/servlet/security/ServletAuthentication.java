// Stands in for WebLogic's weblogic.servlet.security.ServletAuthentication (WebLogic is not served):
// login hands on to the container's own login; assertIdentity takes the realm's SAML token header.
package weblogic.servlet.security;

import java.util.Enumeration;

import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ServletAuthentication {
    public static final int AUTHENTICATED = 0;
    public static final int FAILED_AUTHENTICATION = 1;

    // the token type that the realm's identity asserter takes
    private static final String ACTIVE_TOKEN_TYPE = "SAML.Assertion";

    public static int login(String username, String password, HttpServletRequest request,
            HttpServletResponse response) {
        try {
            request.login(username, password);
            return AUTHENTICATED;
        } catch (ServletException e) {
            return FAILED_AUTHENTICATION;
        }
    }

    public static void assertIdentity(HttpServletRequest request, HttpServletResponse response, String realmName)
            throws LoginException {
        // Only checks that the header is present. WebLogic instead hands the token to the realm's
        // identity asserter.
        for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            if (ACTIVE_TOKEN_TYPE.equalsIgnoreCase(name) && request.getHeader(name) != null)
                return;
        }
        throw new LoginException("No " + ACTIVE_TOKEN_TYPE + " token to assert in realm " + realmName);
    }
}
