/*
 * Checks that XmlUtil.getResponseName refuses a token carrying a DOCTYPE with an internal entity,
 * throwing DocumentException rather than reading a name.
 */
package samlsso.servlet;

import org.dom4j.DocumentException;
import org.junit.Test;

public class XmlUtilTest {

    @Test(expected = DocumentException.class)
    public void tokenWithADoctypeIsRefused() throws Exception {
        XmlUtil.getResponseName("<!DOCTYPE Response [<!ENTITY u \"jdoe\">]><Response><Assertion><AuthenticationStatement>"
                + "<Subject><NameIdentifier>&u;</NameIdentifier></Subject></AuthenticationStatement></Assertion></Response>");
    }
}
