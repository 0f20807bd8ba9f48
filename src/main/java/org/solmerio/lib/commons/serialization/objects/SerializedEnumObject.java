package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** An enum constant of a Java serialization stream. */
public class SerializedEnumObject extends SerializedEntityBase {

	/** The handle of the class descriptor of the enum. */
	private final int classHandle;

	/** The handle of the string entity holding the constant's name. */
	private int nameHandle;

	/** Constructor. */
	public SerializedEnumObject(SerializedEntityPool pool, int handle, int classHandle) {
		super(pool, handle);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the class descriptor of the enum. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the handle of the string entity holding the constant's name. */
	public int getNameHandle() {
		return nameHandle;
	}

	/** Sets the handle of the string entity holding the constant's name. */
	public void setNameHandle(int nameHandle) {
		this.nameHandle = nameHandle;
	}
}
