package com.melnevo.index.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tests the string pool format that indexes such as the newly covered methods index are stored in. */
class StringPoolDeserializerTest {

	/** Reads all strings of the data section as pool references. */
	private static class ReadAll extends StringPoolDeserializer {

		/** The strings read. */
		private final List<String> read = new ArrayList<>();

		/** {@inheritDoc} */
		@Override
		protected void deserializeData(DataInputStream din) throws IOException {
			int count = din.readInt();
			for (int i = 0; i < count; i++) {
				read.add(readString(din));
			}
		}
	}

	/** Writes a pool of the given strings followed by a data section of the given pool indices. */
	private static byte[] write(List<String> pool, int... indices) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(pool.size());
		for (String string : pool) {
			out.writeUTF(string);
		}
		out.writeInt(indices.length);
		for (int index : indices) {
			out.writeInt(index);
		}
		out.flush();
		return bytes.toByteArray();
	}

	/** Data references resolve to the pool entries by their position. */
	@Test
	void resolvesReferencesByPoolPosition() throws IOException {
		ReadAll reader = new ReadAll();
		reader.deserialize(write(List.of("src/A.java", "src/B.java"), 1, 0, 1));
		assertEquals(List.of("src/B.java", "src/A.java", "src/B.java"), reader.read);
	}

	/** A reference outside the pool and a truncated input are both rejected. */
	@Test
	void rejectsBrokenInput() throws IOException {
		assertThrows(IndexOutOfBoundsException.class, () -> new ReadAll().deserialize(write(List.of("a"), 1)));
		byte[] data = write(List.of("a"), 0);
		byte[] truncated = java.util.Arrays.copyOf(data, data.length - 2);
		assertThrows(AssertionError.class, () -> new ReadAll().deserialize(truncated));
	}
}
