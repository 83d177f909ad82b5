/*
 * Tests AuthMapDA lookups against an H2 in-memory database that runs a SQL script when it
 * connects. A match returns true and appends the user id to the buffer, and a miss returns false
 * and appends nothing.
 */
package samlsso.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthMapDATest {
    private final AuthMapDA authMap = new AuthMapDA(
            "jdbc:h2:mem:UAAS2007;INIT=RUNSCRIPT FROM 'stubs/uaas2007.sql'", "UAASAdmin", "UAASAdmin");

    @Test
    public void mappedAccountInOtherLetterCaseGivesItsUserId() {
        StringBuffer userId = new StringBuffer();
        // The domain is in lower case and the account in upper case, so the match ignores letter
        // case.
        assertTrue(authMap.checkAuthMap("uaastest\\ASMITH", userId));
        assertEquals("U0002", userId.toString());
    }

    @Test
    public void unknownAccountGivesNothing() {
        StringBuffer userId = new StringBuffer();
        assertFalse(authMap.checkAuthMap("UAASTEST\\bwong", userId));
        assertEquals("", userId.toString());
    }
}
