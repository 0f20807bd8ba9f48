package com.melnevo.index.configuration;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.migration.ConfigurationMigrationBase;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Migrates the name and value of a global option in the configuration document. The option entry is located with an
 * XPath expression on the option name.
 */
abstract class GlobalOptionMigrator extends ConfigurationMigrationBase {

	/** Query for selecting the right option. */
	private final XPathExpression xPathQuery;

	/** The name of the global option to migrate. */
	private String globalOptionName;

	/** Constructor. */
	public GlobalOptionMigrator(String globalOptionName) throws MigrationException {
		try {
			this.globalOptionName = globalOptionName;
			// The query selects the entry whose first string child equals the option name. It is
			// compiled once per migrator.
			this.xPathQuery = XPathFactory.newInstance().newXPath().compile(
					"com.melnevo.core.migration.MelnevoVersionContainer/payload/options/entry[string[1]='"
							+ globalOptionName + "']");
		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}

	/**
	 * Transforms the name of the global option.
	 */
	protected abstract String transformOptionName();

	/**
	 * Transforms a global option value, passed as the string representation stored in the document.
	 */
	protected abstract String transformOptionValue(String value);

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) throws MigrationException {
		try {
			// Only the first matching entry is returned. A document without the option is left
			// unchanged.
			Element optionNode = (Element) xPathQuery.evaluate(document, XPathConstants.NODE);
			if (optionNode != null) {
				// "*" lists all descendant elements in document order. Item 0 is taken as the name
				// and item 1 as the value.
				NodeList childElements = optionNode.getElementsByTagName("*");
				Node nameNode = childElements.item(0);
				// If the first descendant is not the name element, this throws rather than
				// rewriting the wrong element.
				if (!globalOptionName.equals(nameNode.getTextContent())) {
					throw new MigrationException(
							"Could not migrate analysis profile because GlobalOptionMigrator failed to locate the name/value elements in option "
									+ globalOptionName);
				}
				String newName = transformOptionName();
				nameNode.setTextContent(newName);

				// The value is read after the name is rewritten, which is fine because it is a
				// separate element.
				Node valueNode = childElements.item(1);
				String newValue = transformOptionValue(valueNode.getTextContent());
				valueNode.setTextContent(newValue);
			}
		} catch (XPathExpressionException e) {
			throw new MigrationException(e);
		}
	}

}
