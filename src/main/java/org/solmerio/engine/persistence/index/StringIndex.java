package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;

/** Value index mapping string keys to string values (stored as UTF-8). */
public class StringIndex extends ValueIndexBase<String> {

	/** Constructor. */
	public StringIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(String value) {
		return ConvenientStore.stringToBytes(value);
	}

	/** {@inheritDoc} */
	@Override
	protected String byteArrayToValue(byte[] bytes) {
		return ConvenientStore.bytesToString(bytes);
	}
}
