package com.melnevo.index.issues.jira;

import java.util.ArrayList;
import java.util.List;

/**
 * A non-standard (custom) Jira field that is read for each issue: its id in Jira (e.g. "customfield_10100"), its
 * display name and whether its values are users.
 */
public class CustomJiraField {

	/** The id of the field in Jira. */
	private final String fieldId;

	/** The display name of the field, under which its value is stored in the issue. */
	private final String name;

	/** Whether the values of the field are users (JSON objects whose name is used). */
	private final boolean user;

	/** Constructor. */
	public CustomJiraField(String fieldId, String name, boolean user) {
		this.fieldId = fieldId;
		this.name = name;
		this.user = user;
	}

	/** Returns the id of the field in Jira. */
	public String getFieldId() {
		return fieldId;
	}

	/** Returns the display name of the field. */
	public String getName() {
		return name;
	}

	/** Returns whether the values of the field are users. */
	public boolean isUser() {
		return user;
	}

	/** Returns the display names of the given fields, in their order. */
	public static ArrayList<String> getNames(List<CustomJiraField> fields) {
		ArrayList<String> names = new ArrayList<>();
		for (CustomJiraField field : fields) {
			names.add(field.getName());
		}
		return names;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name + " (" + fieldId + ")";
	}
}
