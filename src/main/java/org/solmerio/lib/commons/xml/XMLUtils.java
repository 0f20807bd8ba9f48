package org.solmerio.lib.commons.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility methods for XML. The SAX parser used here reads no external entities or DTDs, so parsed
 * documents can not make it read files or other resources.
 */
public class XMLUtils {

	/** Returns an input source that reads the XML text. */
	public static InputSource toInputSource(String xml) {
		return new InputSource(new StringReader(xml));
	}

	/** Parses the XML text with the handler. */
	public static void parseSAX(String xml, DefaultHandler handler) throws SAXException, IOException {
		parseSAX(toInputSource(xml), handler);
	}

	/** Parses the XML of the input source with the handler. */
	public static void parseSAX(InputSource input, DefaultHandler handler) throws SAXException, IOException {
		createParser().parse(input, handler);
	}

	/** Creates a namespace aware SAX parser that reads no external entities. */
	private static SAXParser createParser() throws SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new SAXException("Could not create an XML parser", e);
		}
	}
}
