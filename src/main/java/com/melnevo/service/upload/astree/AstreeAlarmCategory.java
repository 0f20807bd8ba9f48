package com.melnevo.service.upload.astree;

import org.xml.sax.Attributes;

/** An alarm category of an Astrée report. Its name is the text content of the element. */
public class AstreeAlarmCategory extends AstreeElementBase {

	/** The name of the category (set when the element ends). */
	private String name;

	/** Constructor. */
	public AstreeAlarmCategory(Attributes attributes) {
		super(attributes);
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #name */
	public void setName(String name) {
		this.name = name;
	}
}
