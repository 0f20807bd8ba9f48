/*
 * Base for report records identified by their id attribute, which is null when the element has
 * none.
 */
package com.melnevo.service.upload.astree;

import org.xml.sax.Attributes;

public abstract class AstreeElementBase {
	private final String id;

	public AstreeElementBase(Attributes attributes) {
		id = attributes.getValue("id");
	}

	public String getId() {
		return id;
	}
}
