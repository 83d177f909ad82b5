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
		Element incomingForm = document.getRootElement();
		Element e =  incomingForm.element("Assertion");				
		Element e1 = e.element("AuthenticationStatement");
		Element e2 = e1.element("Subject");
		Element e3 = e2.element("NameIdentifier");
		return e3.getStringValue();
	}

}
