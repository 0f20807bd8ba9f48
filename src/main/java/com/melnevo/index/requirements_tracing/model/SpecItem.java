package com.melnevo.index.requirements_tracing.model;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A specification item (e.g. a requirement) imported from a requirements management tool: an issue with a type and
 * links to other spec items, grouped by link role.
 */
@ExportToJavaScript
public class SpecItem extends MelnevoIssue {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The separator of the linked item IDs of one link role. */
	private static final String LINKED_ITEMS_SEPARATOR = ",";

	/** The roles of the links to other spec items. */
	private final ArrayList<String> linkRoles;

	/**
	 * Parallel to {@link #linkRoles}: the IDs of the spec items linked with the role at the same index, joined with
	 * {@value #LINKED_ITEMS_SEPARATOR}.
	 */
	private final ArrayList<String> linkedSpecItems;

	/** The type of the item, may be null. */
	private final String type;

	/** The abbreviation of the type, may be null. */
	private final String typeAbbreviation;

	/**
	 * Constructor.
	 *
	 * @param issue
	 *            the issue holding the common fields.
	 * @param additionalFieldNames
	 *            names of fields set on the item in addition to the issue's fields.
	 * @param additionalFieldValues
	 *            values of the additional fields, parallel to the names.
	 * @param linkRoles
	 *            the roles of the links to other spec items.
	 * @param linkedSpecItems
	 *            parallel to the link roles: the IDs of the spec items linked with each role.
	 */
	public SpecItem(MelnevoIssue issue, List<String> additionalFieldNames, List<String> additionalFieldValues,
			List<String> linkRoles, List<List<String>> linkedSpecItems, String type, String typeAbbreviation) {
		super(issue);
		CCSMAssert.isTrue(additionalFieldNames.size() == additionalFieldValues.size(),
				"Lists for names and values of additional fields must have same length");
		CCSMAssert.isTrue(linkRoles.size() == linkedSpecItems.size(),
				"Lists for link roles and linked spec items must have same length");
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			setCustomField(additionalFieldNames.get(i), additionalFieldValues.get(i));
		}
		this.linkRoles = new ArrayList<>(linkRoles);
		this.linkedSpecItems = new ArrayList<>();
		for (List<String> linkedItems : linkedSpecItems) {
			this.linkedSpecItems.add(String.join(LINKED_ITEMS_SEPARATOR, linkedItems));
		}
		this.type = type;
		this.typeAbbreviation = typeAbbreviation;
	}

	/** Returns the roles of the links to other spec items. */
	public List<String> getLinkRoles() {
		return linkRoles;
	}

	/**
	 * Returns, parallel to {@link #getLinkRoles()}, the comma-separated IDs of the spec items linked with each role.
	 */
	public List<String> getLinkedSpecItems() {
		return linkedSpecItems;
	}

	/** Returns the comma-separated IDs of the spec items linked with the given role, or null if there are none. */
	public String getLinkedSpecItems(String linkRole) {
		int index = linkRoles.indexOf(linkRole);
		if (index < 0) {
			return null;
		}
		return linkedSpecItems.get(index);
	}

	/** Returns the uniform path under which the spec item appears, made of the spec item prefix and its ID. */
	@Override
	public UniformPath getUniformPath() {
		return UniformPath.of(UniformPath.EType.SPEC_ITEMS, List.of(getId()));
	}

	/** Returns the type of the item, may be null. */
	public String getType() {
		return type;
	}

	/** Returns the type and its abbreviation. */
	public MelnevoIssueTypeInfo getTypeInfo() {
		return new MelnevoIssueTypeInfo(type, typeAbbreviation);
	}
}
