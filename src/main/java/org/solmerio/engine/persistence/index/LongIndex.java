/*
 * Maps string keys to longs for the get, set and merge methods inherited from ValueIndexBase,
 * which call the two conversions below to turn each long into exactly eight big-endian bytes and
 * back.
 */
package org.solmerio.engine.persistence.index;

import java.nio.ByteBuffer;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Value index mapping string keys to long values (stored as 8 bytes, big-endian). */
public class LongIndex extends ValueIndexBase<Long> {

	/** Constructor. */
	public LongIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(Long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	/** {@inheritDoc} */
	@Override
	protected Long byteArrayToValue(byte[] bytes) throws StorageException {
		// Checking the length first keeps a 4-byte array from throwing BufferUnderflowException in
		// getLong and a 12-byte array from being silently read as its first eight bytes.
		if (bytes.length != Long.BYTES) {
			throw new StorageException("Invalid long value of " + bytes.length + " bytes");
		}
		return ByteBuffer.wrap(bytes).getLong();
	}
}
