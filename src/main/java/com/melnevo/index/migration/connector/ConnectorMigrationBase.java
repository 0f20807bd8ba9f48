package com.melnevo.index.migration.connector;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ConfigurationMigrationBase;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of migrations of the connectors of one type in a project configuration document. A connector is an
 * element with an {@code options} child, which holds the options as
 * {@code <entry><string>NAME</string><string>VALUE</string></entry>}, and a {@code type} child with the connector
 * type.
 */
public abstract class ConnectorMigrationBase extends ConfigurationMigrationBase {

	/** Name of the element with the connector type. */
	private static final String TYPE_ELEMENT = "type";

	/** Name of the element with the connector options. */
	private static final String OPTIONS_ELEMENT = "options";

	/** Name of an option entry element. */
	private static final String ENTRY_ELEMENT = "entry";

	/** Name of the name and value elements of an option entry. */
	private static final String STRING_ELEMENT = "string";

	/** The type of the connectors to migrate, e.g. "Git". */
	private final String connectorType;

	/** Constructor. */
	protected ConnectorMigrationBase(String connectorType) {
		this.connectorType = connectorType;
	}

	/** Returns the type of the connectors to migrate. */
	protected String getConnectorType() {
		return connectorType;
	}

	/** Migrates each connector of the type of this migration. */
	@Override
	public void migrate(Document document) throws MigrationException {
		NodeList typeElements = document.getElementsByTagName(TYPE_ELEMENT);
		// collected first, as migrations may change the document
		List<Element> connectors = new ArrayList<>();
		for (int i = 0; i < typeElements.getLength(); i++) {
			Node typeElement = typeElements.item(i);
			if (connectorType.equals(typeElement.getTextContent().trim())
					&& typeElement.getParentNode() instanceof Element) {
				Element connector = (Element) typeElement.getParentNode();
				if (getChildElement(connector, OPTIONS_ELEMENT) != null) {
					connectors.add(connector);
				}
			}
		}
		for (Element connector : connectors) {
			migrate(document, connector);
		}
	}

	/** Migrates a single connector of the type of this migration. */
	protected abstract void migrate(Document document, Element connector) throws MigrationException;

	/**
	 * Returns the options element of the given connector if the connector has the given type, or {@code null}
	 * otherwise.
	 */
	protected static Element getOptionsElement(Element connector, String connectorType) {
		Element typeElement = getChildElement(connector, TYPE_ELEMENT);
		if (typeElement == null || !connectorType.equals(typeElement.getTextContent().trim())) {
			return null;
		}
		return getChildElement(connector, OPTIONS_ELEMENT);
	}

	/** Returns the entry of the option with the given name, or {@code null} if there is none. */
	protected static Element getEntryElement(Element optionsElement, String optionName) {
		for (Element entry : getChildElements(optionsElement, ENTRY_ELEMENT)) {
			List<Element> strings = getChildElements(entry, STRING_ELEMENT);
			if (!strings.isEmpty() && optionName.equals(strings.get(0).getTextContent())) {
				return entry;
			}
		}
		return null;
	}

	/** Returns the value of the given option entry, or {@code null} if it has none. */
	protected static String getEntryValue(Element entry) {
		List<Element> strings = getChildElements(entry, STRING_ELEMENT);
		if (strings.size() < 2) {
			return null;
		}
		return strings.get(1).getTextContent();
	}

	/** Sets the value of the given option entry. */
	protected static void setEntryValue(Element entry, String value) {
		List<Element> strings = getChildElements(entry, STRING_ELEMENT);
		if (strings.size() < 2) {
			Element valueElement = entry.getOwnerDocument().createElement(STRING_ELEMENT);
			entry.appendChild(valueElement);
			strings.add(valueElement);
		}
		strings.get(1).setTextContent(value);
	}

	/** Adds an option entry with the given name and value to the given options element. */
	protected static Element addEntry(Element optionsElement, String optionName, String value) {
		Document document = optionsElement.getOwnerDocument();
		Element entry = document.createElement(ENTRY_ELEMENT);
		Element nameElement = document.createElement(STRING_ELEMENT);
		nameElement.setTextContent(optionName);
		Element valueElement = document.createElement(STRING_ELEMENT);
		valueElement.setTextContent(value);
		entry.appendChild(nameElement);
		entry.appendChild(valueElement);
		optionsElement.appendChild(entry);
		return entry;
	}

	/** Returns the first direct child element with the given name, or {@code null}. */
	private static Element getChildElement(Element parent, String name) {
		List<Element> children = getChildElements(parent, name);
		if (children.isEmpty()) {
			return null;
		}
		return children.get(0);
	}

	/** Returns the direct child elements with the given name. */
	private static List<Element> getChildElements(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && name.equals(child.getNodeName())) {
				result.add((Element) child);
			}
		}
		return result;
	}
}
