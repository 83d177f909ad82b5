/*
 * Loads a JKS key store and builds signed SAML responses that name a given user. The constructor
 * must succeed first: it opens the store with the given password and keeps that password for
 * reading the key under alias. getSAMLResponse prepares a POST-profile response, then signs its
 * first assertion and the whole response with RSA-SHA1.
 */
package samlsso.servlet;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Date;
import java.util.Iterator;

import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLPOSTProfile;
import org.opensaml.SAMLResponse;

/**
 * A utility class to create SAML response
 */
public final class SAMLUtil {
    private String path;
    private String alias;
    private char[] password;
    private KeyStore ks;

    /**
     * The same char array both unlocks the store and later retrieves the key, so the key password
     * must equal the store password. The stream is closed whether or not loading fails.
     */
    public SAMLUtil(String mypath, String mypassword, String alias) throws Exception {
        password = mypassword.toCharArray();
        this.alias = alias;
        ks = KeyStore.getInstance("JKS");
        FileInputStream fis = new FileInputStream(mypath);
        try {
            ks.load(fis, password);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
            }
        }
    }

    public SAMLResponse getSAMLResponse(String authUser, boolean useConditions) throws Exception {
        SAMLResponse r = SAMLPOSTProfile.prepare("www.opensaml.org", "www.opensaml.org", null, new SAMLNameIdentifier(
                authUser, null, null), null, "www.opensaml.org", new Date(), null);
        Iterator i = r.getAssertions();
        SAMLAssertion assertion = (SAMLAssertion) i.next();
        // The assertion is signed before the response, so the outer signature covers the
        // already-signed assertion.
        assertion.sign("http://www.w3.org/2000/09/xmldsig#rsa-sha1", ks.getKey(alias, password), null);
        r.sign("http://www.w3.org/2000/09/xmldsig#rsa-sha1", ks.getKey(alias, password), null);
        return r;
    }

}
