/*
 * Pulls the user name out of SAML response XML that SAMLAuthFilter has base64-decoded. It walks
 * Response, Assertion, AuthenticationStatement, Subject and then NameIdentifier, and returns that
 * element's text.
 */
package samlsso.servlet;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmlUtil {
	
	public static String getResponseName(String str) throws DocumentException{
		SAXReader saxReader = new SAXReader();
		// the input comes from the request, so DTDs and external entities are refused
		try {
			saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException ex) {
			throw new DocumentException(ex);
		}
		Document document = saxReader.read(new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8)));
		Element response = document.getRootElement();
		// element() returns the first child with that name or null, so any missing step throws
		// NullPointerException rather than DocumentException.
		Element assertion =  response.element("Assertion");				
		Element statement = assertion.element("AuthenticationStatement");
		Element subject = statement.element("Subject");
		Element nameIdentifier = subject.element("NameIdentifier");
		return nameIdentifier.getStringValue();
	}

}
