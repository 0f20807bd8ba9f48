/*
 * Records a file element: its id, its name and a preprocessed flag that only the exact value "1"
 * sets; the parser finds it by id from a location and resolves its name to a path.
 */
package com.melnevo.service.upload.astree;

import org.xml.sax.Attributes;

public class AstreeFile extends AstreeElementBase {

	private final boolean preprocessed;
	private final String name;

	public AstreeFile(Attributes attributes) {
		super(attributes);
		preprocessed = "1".equals(attributes.getValue("preprocessed"));
		name = attributes.getValue("name");
	}

	public boolean isPreprocessed() {
		return preprocessed;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "AstreeFile [preprocessed=" + preprocessed + ", name=" + name + ", id=" + getId() + "]";
	}

}
