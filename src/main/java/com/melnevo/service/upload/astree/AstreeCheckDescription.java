package com.melnevo.service.upload.astree;

import org.xml.sax.Attributes;

/** The description of a check in an Astrée report. The description is the text content of the element. */
public class AstreeCheckDescription extends AstreeElementBase {

	/** The description (set when the element ends). */
	private String description;

	/** Constructor. */
	public AstreeCheckDescription(Attributes attributes) {
		super(attributes);
	}

	/** @see #description */
	public String getDescription() {
		return description;
	}

	/** @see #description */
	public void setDescription(String description) {
		this.description = description;
	}
}
