/*
 * Tests ADAuth against an in-memory LDAP directory that is started once for the class and loaded
 * from an LDIF file. Its host and port go into the ad.server and ad.port system properties before
 * any test runs.
 */
package samlsso.servlet;

import static org.junit.Assert.assertTrue;

import javax.security.auth.login.LoginException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

public class ADAuthTest {
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=UAASTEST,DC=corp,DC=example");
        directory = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the import, so only the file's
        // entries are present.
        directory.importFromLDIF(true, "stubs/directory.ldif");
        directory.startListening();
        System.setProperty("ad.server", "localhost");
        // This is read only after startListening, once the listen port is known.
        System.setProperty("ad.port", String.valueOf(directory.getListenPort()));
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    @Test
    public void rightPasswordBinds() throws Exception {
        assertTrue(new ADAuth("jdoe", "jdoe-pass").checkAuth());
    }

    @Test(expected = LoginException.class)
    public void wrongPasswordIsALoginException() throws Exception {
        new ADAuth("jdoe", "wrong").checkAuth();
    }
}
