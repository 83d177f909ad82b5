/*
 * Runs the whole sign-on over HTTP against the app on localhost:8080. A guarded page redirects to
 * /logon with itself as ssotarget, and posting credentials there returns a form whose action is
 * that target and whose hidden field holds a Base64 SAML token. Posting that token from a new
 * session then reaches the page. Each HttpClient from session() keeps its own cookies, so it plays
 * one browser whose session lasts across its calls.
 */
package samlsso.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Drives the web app that the jetty plugin starts (web.xml, pages and realm as with mvn jetty:run) over HTTP.
 */
public class SSOFlowIT {
    private static final String BASE = "http://localhost:8080";
    private static final String TARGET = BASE + "/welcome.jsp?a=1&b=2";
    /**
     * This is TARGET as it appears inside an HTML attribute, with & written as &amp;.
     */
    private static final String ACTION = BASE + "/welcome.jsp?a=1&amp;b=2";
    /**
     * UTF-8 form encoding turns ':', '/', '?', '=' and '&' into escapes, so '?a=1&b=2' becomes
     * '%3Fa%3D1%26b%3D2'. The redirect Location must match this exactly.
     */
    private static final String SSOTARGET = "/logon?ssotarget=" + URLEncoder.encode(TARGET, StandardCharsets.UTF_8);

    private static HttpClient session() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Takes names and values in turn, and only the values are URL-encoded, so ("j_username", "a
     * b") gives "j_username=a+b". An odd count throws when it reads the missing value.
     */
    private static HttpResponse<String> post(HttpClient client, String path, String... nameValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2)
            form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> logon(HttpClient client, String user, String password) throws Exception {
        return post(client, "/logon", "j_domainname", "uaastest", "j_username", user, "j_password", password);
    }

    @Test
    public void guardedPageLogonAndTokenReachTheWelcomePage() throws Exception {
        HttpClient browser = session();
        HttpResponse<String> guarded = get(browser, "/welcome.jsp?a=1&b=2");
        assertEquals(302, guarded.statusCode());
        String location = guarded.headers().firstValue("Location").get();
        assertEquals(BASE + SSOTARGET, location);
        // The Location is absolute, so BASE is cut off to reuse get, which prepends it.
        assertTrue(get(browser, location.substring(BASE.length())).body().contains("j_password"));

        String form = logon(browser, "jdoe", "jdoe-pass").body();
        // Group 1 is the form action, and group 2 is the unquoted token value up to the tag's
        // closing '>'.
        Matcher m = Pattern.compile("action=\"([^\"]*)\"[\\s\\S]*name=\"SAML.Assertion\" value=([^>]*)>").matcher(form);
        // The page body is the failure message, so a mismatch shows what came back.
        assertTrue(form, m.find());
        assertEquals(ACTION, m.group(1));
        String xml = new String(Base64.getDecoder().decode(m.group(2)), StandardCharsets.UTF_8);
        assertEquals("jdoe", XmlUtil.getResponseName(xml));
        assertTrue(xml.contains("SignatureValue"));

        // A fresh client carries no cookies, so only the token can sign it on.
        HttpResponse<String> target = post(session(), "/welcome.jsp", "SAML.Assertion", m.group(2));
        assertEquals(200, target.statusCode());
        assertTrue(target.body().contains("Welcome, jdoe"));

        // signed on: the filter lets the page through, the logon answers the form or the welcome page
        assertTrue(get(browser, "/welcome.jsp").body().contains("Welcome, jdoe"));
        assertTrue(get(browser, SSOTARGET).body().contains("action=\"" + ACTION + "\""));
        // the token goes to no other site
        assertTrue(get(browser, "/logon?ssotarget=http://www.example.com/").body().contains("Welcome, jdoe"));
        assertTrue(get(browser, "/logon").body().contains("Welcome, jdoe"));
    }

    @Test
    public void refusedLogonsGetTheErrorPageWithTheReason() throws Exception {
        assertTrue(logon(session(), "jdoe", "wrong").body().contains("User login failed! Error Code"));
        // Here the reason names the account, domain first, that the map lacks.
        assertTrue(logon(session(), "bwong", "bwong-pass").body().contains("uaastest\\bwong does not exist in AuthMap"));
    }

    @Test
    public void logonWithNoTargetGivesTheWelcomePage() throws Exception {
        // With no ssotarget, the logon answers with the welcome page rather than the token form.
        assertTrue(logon(session(), "asmith", "asmith-pass").body().contains("Welcome, asmith"));
    }
}
