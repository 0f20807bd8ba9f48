package org.solmerio.engine.abap;

import java.util.Objects;

/**
 * The name of an ABAP element that is unique within a system: the object name together with the object type (e.g.
 * a class and a program may have the same name).
 */
public class UniqueAbapElementName {

	/** Separator between type and name in the unique name. */
	private static final String SEPARATOR = "/";

	/** The name of the object (upper case). */
	private final String objectName;

	/** The type of the object. */
	private final EAbapObjectType objectType;

	/** Constructor. */
	public UniqueAbapElementName(String objectName, EAbapObjectType objectType) {
		this.objectName = AbapUtils.formatAbapIdentifier(objectName);
		this.objectType = objectType;
	}

	/** @see #objectName */
	public String getObjectName() {
		return objectName;
	}

	/** @see #objectType */
	public EAbapObjectType getObjectType() {
		return objectType;
	}

	/** Returns the unique name in the form <code>TYPE/NAME</code>, e.g. <code>CLAS/ZCL_EXAMPLE</code>. */
	public String getUniqueName() {
		return objectType.name() + SEPARATOR + objectName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UniqueAbapElementName)) {
			return false;
		}
		UniqueAbapElementName otherName = (UniqueAbapElementName) other;
		return objectType == otherName.objectType && objectName.equals(otherName.objectName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(objectName, objectType);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getUniqueName();
	}
}
