package com.melnevo.index.requirements_tracing.model;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The type of a work item (e.g. a spec item) together with the abbreviation shown for it. */
@ExportToJavaScript
public class MelnevoIssueTypeInfo implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name of the type, may be null if the item has no type. */
	private final String type;

	/** The abbreviation of the type, may be null if the item has no type. */
	private final String typeAbbreviation;

	/** Constructor. */
	public MelnevoIssueTypeInfo(String type, String typeAbbreviation) {
		this.type = type;
		this.typeAbbreviation = typeAbbreviation;
	}

	/** Returns the name of the type, may be null. */
	public String getType() {
		return type;
	}

	/** Returns the abbreviation of the type, may be null. */
	public String getTypeAbbreviation() {
		return typeAbbreviation;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return type + " (" + typeAbbreviation + ")";
	}
}
