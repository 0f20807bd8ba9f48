package org.solmerio.lib.commons.serialization.objects;

import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/** A string of a Java serialization stream. */
public class SerializedStringObject extends SerializedEntityBase {

	/** The value. */
	private String value;

	/** Constructor. */
	public SerializedStringObject(SerializedEntityPool pool, int handle, String value) {
		super(pool, handle);
		this.value = value;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Sets the value. */
	public void setValue(String value) {
		this.value = value;
	}
}
