package samlsso.servlet;

import com.bea.xbean.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;

import weblogic.servlet.security.ServletAuthentication;

/**
 * This filter checks for the user's token parameter contained in the request,
 * and asserts the identity to weblogic based on that.
 *
 * <P>This filter accepts these parameters:</P>
 * <OL>
 * <LI><code>redirectURL</code>: the URL to which this filter will redirect the
 * browser if the user doesn't have a valid session and the request doesn't
 * contain a token parameter. The original request URL is passed to it as
 * <code>ssotarget</code>.</LI>
 * <LI><code>token-type</code>: the name of the user's token parameter. It has
 * the value "SAML.Assertion" by default</LI>
 * <LI><code>realm-name</code>: the realm used to assert the identity. It has
 * the value "myrealm" by default</LI>
 * </OL>
 */


public final class SAMLAuthFilter implements Filter {
    private String redirectURL;
    /**
     * This is static because the static nested HeaderNamesWithToken reads it. As a result, init
     * sets it for every instance of this filter.
     */
    private static String token_type = "SAML.Assertion";
    private String realm = "myrealm";

    public void init(FilterConfig config) throws ServletException {
        redirectURL = config.getInitParameter("redirectURL");
        String _token_type = config.getInitParameter("token-type");
        if (_token_type != null && _token_type.length() != 0)
            token_type = _token_type;
        String _realm = config.getInitParameter("realm-name");
        if (_realm != null && _realm.length() != 0)
            realm = _realm;
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // Check for whether the remote user has been set in the user's session
        if (request.getRemoteUser() != null) {
            chain.doFilter(req, res);
            return;
        }
        // Check for parameter in URL query string
        String token = request.getParameter(token_type);
        // With no token, the browser is sent to redirectURL with the original URL in ssotarget.
        // For example, /app/p?a=1 becomes
        // redirectURL?ssotarget=http%3A%2F%2Fhost%2Fapp%2Fp%3Fa%3D1. Names and values are encoded
        // once here and again as part of the whole URL. Only the first value of each parameter is
        // kept.
        if (token == null) { // redirect to SAML logon page
            StringBuffer reqUrl = request.getRequestURL();
            // attach original parameters
            Enumeration names = request.getParameterNames();
            // A "?" is added only when there is at least one parameter.
            if (names != null && names.hasMoreElements())
                reqUrl.append("?");
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                reqUrl.append(URLEncoder.encode(name, "UTF-8")).append("=")
                        .append(URLEncoder.encode(request.getParameter(name), "UTF-8"));
                // A "&" goes only between pairs, never at the end.
                if (names.hasMoreElements())
                    reqUrl.append("&");
            }
            String url = redirectURL + "?" + "ssotarget" + "=" + URLEncoder.encode(reqUrl.toString(), "UTF-8");
            response.sendRedirect(response.encodeRedirectURL(url));
            return;
        } else {
            try {
                // Base64 decode
	            String str = new String(Base64.decode(token.getBytes("UTF-8")), "UTF-8");
                // The decoded XML is used only to read the NameIdentifier. The wrapper carries the
                // raw Base64 token.
                HttpServletRequest wrappedRequest = wrapRequest(request, token);
                String id = XmlUtil.getResponseName(str);
                request.getSession().setAttribute("oprId", id);
                // The wrapped request makes the token visible as a header named token_type.
                ServletAuthentication.assertIdentity(wrappedRequest, response, realm);
                // The chain continues with the original request, not the wrapper.
                chain.doFilter(request, response);
                return;
               
            } catch (LoginException ex) {
                throw new ServletException(ex);
            } catch (DocumentException e) {
				throw new ServletException(e);
			}
        }
    }

    public void destroy() {
    }

    /**
     * Header lookups whose name equals token_type, ignoring case, return the token. The header
     * names gain token_type as a last entry.
     */
    private HttpServletRequest wrapRequest(HttpServletRequest request, String token) {
        return new HttpServletRequestWrapper(request) {
            public String getHeader(String name) {
                return name.equalsIgnoreCase(token_type) ? token : super.getHeader(name);
            }

            public Enumeration getHeaderNames() {
                if (token != null) {
                    return new HeaderNamesWithToken(super.getHeaderNames());
                } else {
                    return super.getHeaderNames();
                }
            }

            public Map getParameterMap() {
                return super.getParameterMap();
            }
        };
    }

    // Header names of the wrapped request followed by the token header name
    private static class HeaderNamesWithToken implements Enumeration {
        Enumeration enu;
        boolean nomore;

        public HeaderNamesWithToken(Enumeration enu) {
            this.enu = enu;
            nomore = false;
        }

        /**
         * After the wrapped names run out, this reports exactly one more element, then false. For
         * example, headers Host and Cookie enumerate as Host, Cookie, SAML.Assertion.
         */
        public boolean hasMoreElements() {
            boolean hasMore = enu.hasMoreElements();
            if (!hasMore && !nomore) {
                nomore = true;
                return true;
            } else {
                return hasMore;
            }

        }

        /**
         * This is correct only after hasMoreElements has returned true. Before the end it
         * delegates to the wrapped enumeration.
         */
        public Object nextElement() {
            if (nomore)
                return token_type;
            else
                return enu.nextElement();
        }
    }

}
