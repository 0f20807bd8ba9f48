package org.solmerio.engine.index.dependencies.type;

import java.io.Serializable;

/** An attribute of a {@link Type}: its name and the name of its declared type. */
public class AttributeDefinition implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the attribute. */
	private final String name;

	/** The declared type of the attribute, as written (e.g. <code>REF TO zcl_foo</code>). */
	private final String type;

	/** Constructor. */
	public AttributeDefinition(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/** Returns the name of the attribute. */
	public String getName() {
		return name;
	}

	/** Returns the declared type of the attribute. */
	public String getType() {
		return type;
	}
}
