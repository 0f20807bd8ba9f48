package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A {@link Class} object of a Java serialization stream. */
public class SerializedClassObject extends SerializedEntityBase {

	/** The handle of the class descriptor of the class. */
	private final int classHandle;

	/** Constructor. */
	public SerializedClassObject(SerializedEntityPool pool, int handle, int classHandle) {
		super(pool, handle);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the class descriptor of the class. */
	public int getClassHandle() {
		return classHandle;
	}
}
