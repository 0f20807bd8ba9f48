package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps a byte array so that it is compared by content, which allows byte arrays as keys of maps
 * and elements of sets.
 */
public final class ByteArrayWrapper implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The wrapped bytes. */
	private final byte[] bytes;

	/** Constructor. The array is not copied and must not be changed afterwards. */
	public ByteArrayWrapper(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Returns the wrapped bytes. */
	public byte[] getBytes() {
		return bytes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArrayWrapper && Arrays.equals(bytes, ((ByteArrayWrapper) obj).bytes);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return Arrays.toString(bytes);
	}
}
