package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;

/** Value index storing its values with Java serialization, usable directly on a store. */
public class SerializationBasedValueIndex<T extends Serializable> extends SerializationBasedValueIndexBase<T> {

	/** Constructor. */
	public SerializationBasedValueIndex(IStore store) {
		super(store);
	}
}
