package com.melnevo.service.upload.astree;

import org.xml.sax.Attributes;

/**
 * An alarm type of an Astrée report. It belongs to an {@link AstreeAlarmCategory} (referenced by id); its name is the
 * text content of the element.
 */
public class AstreeAlarmType extends AstreeElementBase {

	/** Name of the attribute referencing the category. */
	public static final String CATEGORY_ATTRIBUTE = "category";

	/** The id of the category. */
	private final String categoryId;

	/** The name of the alarm type (set when the element ends). */
	private String name;

	/** Constructor. */
	public AstreeAlarmType(Attributes attributes) {
		super(attributes);
		categoryId = attributes.getValue(CATEGORY_ATTRIBUTE);
	}

	/** @see #categoryId */
	public String getCategoryId() {
		return categoryId;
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
