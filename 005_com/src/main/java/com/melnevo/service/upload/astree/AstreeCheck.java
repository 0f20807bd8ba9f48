/*
 * Holds the name attribute of a check element; the report handler attaches each one to the rule
 * element enclosing it.
 */
package com.melnevo.service.upload.astree;

import org.xml.sax.Attributes;

public class AstreeCheck {
	public static final String NAME_ATTRIBUTE = "name";
	private final String name;

	public AstreeCheck(Attributes attributes) {
		name = attributes.getValue(NAME_ATTRIBUTE);
	}

	public String getName() {
		return name;
	}

}
