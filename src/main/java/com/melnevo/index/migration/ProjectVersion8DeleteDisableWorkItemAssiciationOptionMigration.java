package com.melnevo.index.migration;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Removes the option "Disable Work Item association" from all connectors, as the option no longer exists.
 */
public class ProjectVersion8DeleteDisableWorkItemAssiciationOptionMigration extends ConfigurationMigrationBase {

	/** The name of the removed option. */
	private static final String REMOVED_OPTION = "Disable Work Item association";

	/** {@inheritDoc} */
	@Override
	public void migrate(Document document) {
		NodeList entries = document.getElementsByTagName("entry");
		List<Element> entriesToRemove = new ArrayList<>();
		for (int i = 0; i < entries.getLength(); i++) {
			Element entry = (Element) entries.item(i);
			Node nameNode = entry.getElementsByTagName("string").item(0);
			if (nameNode != null && REMOVED_OPTION.equals(nameNode.getTextContent())) {
				entriesToRemove.add(entry);
			}
		}
		for (Element entry : entriesToRemove) {
			entry.getParentNode().removeChild(entry);
		}
	}
}
