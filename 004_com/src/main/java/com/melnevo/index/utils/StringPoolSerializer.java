package com.melnevo.index.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A helper class used to first build a pool of strings and then serialize data that references to this pool by indices.
 * This allows easy deduplication of strings.
 * 
 * @see StringPoolDeserializer
 */
public abstract class StringPoolSerializer {

	private final List<String> stringPool = new ArrayList<>();

	/**
	 * Kept in step with stringPool so that every mapped index names the same string in the written
	 * pool.
	 */
	private final Map<String, Integer> stringPoolIndex = new HashMap<>();

	/** Add a string to the pool. If the string is already part of the pool, it will be ignored. */
	public void addString(String string) {
		// The first insertion wins and later duplicates keep that index. Example: adding a, b, a
		// gives a to 0 and b to 1.
		if (!stringPoolIndex.containsKey(string)) {
			stringPoolIndex.put(string, stringPool.size());
			stringPool.add(string);
		}
	}

	/** Serialize all data added via {@link #addString(String)} and {@link #writeString(String, DataOutputStream)}. */
	public byte[] serialize() {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos)) {
			// The pool is written first so the reader can resolve indices while reading data.
			// Every string must be added before this call, because writeString only looks strings
			// up.
			serializeStringPool(dos);
			serializeData(dos);
			// Ensures everything written has reached baos before its bytes are copied.
			dos.flush();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new AssertionError("Working in memory should not allow this!", e);
		}
	}

	/**
	 * Serialize the main data. Strings can be serialized easily by using {@link #writeString(String, DataOutputStream)}
	 * when the method is called for strings that have been previously {@link #addString(String) added}.
	 */
	protected abstract void serializeData(DataOutputStream dos) throws IOException;

	/**
	 * Writes a string to the data stream. Must only be called for strings that have been {@link #addString(String)
	 * added} before.
	 */
	protected void writeString(String string, DataOutputStream dos) throws IOException {
		Integer index = stringPoolIndex.get(string);
		CCSMAssert.isNotNull(index, "String must be inserted to the pool before-hand!");
		// we make the naive assumption that the pool has at most Integer.MAX_VALUE strings in there
		dos.writeInt(index);
	}

	private void serializeStringPool(DataOutputStream dos) throws IOException {
		dos.writeInt(stringPool.size());
		for (String string : stringPool) {
			// writeUTF stores a two-byte length, so a string that encodes to more than 65535 bytes
			// throws UTFDataFormatException, which surfaces as an AssertionError.
			dos.writeUTF(string);
		}
	}
}
