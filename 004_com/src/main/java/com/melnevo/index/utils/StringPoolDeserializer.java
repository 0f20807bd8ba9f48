package com.melnevo.index.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A helper class used to deserialize a pool of strings and then deserialize data that references to this pool by
 * indices.
 * 
 * @see StringPoolSerializer
 */
public abstract class StringPoolDeserializer {

	private final List<String> stringPool = new ArrayList<>();

	/** Deserialize the given byte array. */
	public void deserialize(byte[] data) {
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(data))) {
			// Order must match StringPoolSerializer.serialize: first the pool (count, then each
			// string), then the data section.
			deserializeStringPool(din);
			deserializeData(din);
		} catch (IOException e) {
			// Truncated input makes readInt or readUTF throw EOFException, which also ends up here
			// as an AssertionError.
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	private void deserializeStringPool(DataInputStream din) throws IOException {
		int stringPoolSize = din.readInt();
		for (int i = 0; i < stringPoolSize; i++) {
			stringPool.add(din.readUTF());
		}
	}

	/**
	 * Deserialize the main data. Strings can be retrieved from the string pool using
	 * {@link #readString(DataInputStream)}.
	 */
	protected abstract void deserializeData(DataInputStream din) throws IOException;

	/**
	 * Read a string from the string pool. Must only be called while reading the data section of the byte array and only
	 * with strings that were previously written via
	 * {@link StringPoolSerializer#writeString(String, java.io.DataOutputStream)}.
	 */
	protected String readString(DataInputStream din) throws IOException {
		// The int read is a position in the pool. A value outside the pool throws
		// IndexOutOfBoundsException.
		return stringPool.get(din.readInt());
	}
}
