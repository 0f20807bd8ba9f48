package com.melnevo.core.migration;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Parses XML content, applies a sequence of {@link IXmlMigration}s to it and writes it back. */
public class XMLMigrator {

	/** The migrations, applied in order. */
	private final IXmlMigration[] migrations;

	/** Constructor. */
	public XMLMigrator(IXmlMigration[] migrations) {
		this.migrations = migrations;
	}

	/** Applies all migrations to the given XML content and returns the migrated content. */
	public String migrate(String xmlContent) throws MigrationException {
		Document document = parse(xmlContent);
		for (IXmlMigration migration : migrations) {
			migration.migrate(document);
		}
		return serialize(document);
	}

	/** Parses the given XML content. */
	private static Document parse(String xmlContent) throws MigrationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xmlContent)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new MigrationException("Could not parse XML for migration: " + e.getMessage(), e);
		}
	}

	/** Writes the given document back to a string. */
	private static String serialize(Document document) throws MigrationException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new MigrationException("Could not write migrated XML: " + e.getMessage(), e);
		}
	}
}
