package org.solmerio.lib.commons.serialization.classes;

/**
 * A field of a class descriptor of a Java serialization stream: its type code (as in the JVM
 * descriptors, e.g. 'I' or 'L'), its name and, for object fields, the handle of the string entity
 * holding its type signature.
 */
public class SerializedClassField {

	/** The type code. */
	private final char typeCode;

	/** The name. */
	private String name;

	/** The handle of the string entity holding the type signature, or null for primitives. */
	private final Integer typeSignatureHandle;

	/** Constructor. */
	public SerializedClassField(char typeCode, String name, Integer typeSignatureHandle) {
		this.typeCode = typeCode;
		this.name = name;
		this.typeSignatureHandle = typeSignatureHandle;
	}

	/** Returns the type code. */
	public char getTypeCode() {
		return typeCode;
	}

	/** Returns whether the field holds a primitive value. */
	public boolean isPrimitive() {
		return typeCode != 'L' && typeCode != '[';
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name, e.g. to match a renamed field of the class. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the handle of the string entity holding the type signature, or null for primitives. */
	public Integer getTypeSignatureHandle() {
		return typeSignatureHandle;
	}
}
