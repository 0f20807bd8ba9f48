package org.solmerio.lib.commons.serialization.objects;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * An array of a Java serialization stream. Elements of primitive arrays are boxed; elements of
 * object arrays are the Integer handles of the referenced entities or null.
 */
public class SerializedArrayObject extends SerializedEntityBase {

	/** The handle of the class descriptor of the array. */
	private final int classHandle;

	/** The elements. */
	private final List<Object> elements = new ArrayList<>();

	/** Constructor. */
	public SerializedArrayObject(SerializedEntityPool pool, int handle, int classHandle) {
		super(pool, handle);
		this.classHandle = classHandle;
	}

	/** Returns the handle of the class descriptor of the array. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the elements (modifiable). */
	public List<Object> getElements() {
		return elements;
	}
}
