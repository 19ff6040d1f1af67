/*
 * Stand-in for the Openfire 3 server API that IMEAuthProvider and IMEUserProvider are written
 * against (Openfire 3 is not served). Only the members that the providers call are here.
 */
package org.jivesoftware.util;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the server's XML settings, from the file of the system property openfire.xml (default
 * stubs/openfire.xml). A name such as IMEServer.soa.url is the path of elements below the root.
 */
public class JiveGlobals {
	private static Document document;

	public static synchronized String getXMLProperty(String name) {
		try {
			if (document == null)
				document = new SAXReader().read(new File(System.getProperty("openfire.xml", "stubs/openfire.xml")));
		} catch (Exception e) {
			Log.error("openfire settings: " + e.getMessage());
			return null;
		}
		Element element = document.getRootElement();
		for (String part : name.split("\\.")) {
			element = element.element(part);
			if (element == null)
				return null;
		}
		return element.getTextTrim();
	}
}
