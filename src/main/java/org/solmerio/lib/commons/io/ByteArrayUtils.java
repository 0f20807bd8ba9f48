package org.solmerio.lib.commons.io;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

/** Utility methods for byte arrays. Numbers are stored big-endian. */
public class ByteArrayUtils {

	/** The bytes every ZIP file starts with ("PK\3\4"). */
	private static final byte[] ZIP_MAGIC_BYTES = { 0x50, 0x4B, 0x03, 0x04 };

	/** Returns the 4 bytes of the int. */
	public static byte[] intToByteArray(int value) {
		return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
	}

	/** Returns the int of the first 4 bytes. */
	public static int byteArrayToInt(byte[] bytes) {
		return getIntFromByteArray(bytes, 0);
	}

	/** Returns the int of the first 4 bytes, or an empty optional if the array is null. */
	public static OptionalInt byteArrayToOptionalInt(byte[] bytes) {
		if (bytes == null) {
			return OptionalInt.empty();
		}
		return OptionalInt.of(byteArrayToInt(bytes));
	}

	/** Returns the 8 bytes of the long. */
	public static byte[] longToByteArray(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	/** Returns the long of the first 8 bytes. */
	public static long byteArrayToLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes, 0, Long.BYTES).getLong();
	}

	/** Returns the int of the 4 bytes at the offset. */
	public static int getIntFromByteArray(byte[] bytes, int offset) {
		return ByteBuffer.wrap(bytes, offset, Integer.BYTES).getInt();
	}

	/** Writes the 4 bytes of the int into the array at the offset. */
	public static void putIntIntoByteArray(byte[] bytes, int offset, int value) {
		ByteBuffer.wrap(bytes, offset, Integer.BYTES).putInt(value);
	}

	/** Returns a new array holding all arrays one after the other. */
	public static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/** Returns whether the array starts with the prefix. */
	public static boolean isPrefix(byte[] prefix, byte[] array) {
		if (prefix.length > array.length) {
			return false;
		}
		return Arrays.equals(prefix, 0, prefix.length, array, 0, prefix.length);
	}

	/** Returns whether the array starts with the magic bytes of ZIP files. */
	public static boolean startsWithZipMagicBytes(byte[] array) {
		return isPrefix(ZIP_MAGIC_BYTES, array);
	}

	/**
	 * Returns the first index at or after the start index where the pattern occurs in the array,
	 * or -1.
	 */
	public static int indexOf(byte[] pattern, byte[] array, int startIndex) {
		for (int i = Math.max(0, startIndex); i <= array.length - pattern.length; i++) {
			if (Arrays.equals(pattern, 0, pattern.length, array, i, i + pattern.length)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Splits the array at the occurrences of the separator into at most the given number of parts
	 * (the last part holds the rest). A limit of zero or less means no limit.
	 */
	public static List<byte[]> split(byte[] array, byte[] separator, int limit) {
		List<byte[]> result = new ArrayList<>();
		int start = 0;
		while (limit <= 0 || result.size() < limit - 1) {
			int index = indexOf(separator, array, start);
			if (index < 0 || separator.length == 0) {
				break;
			}
			result.add(Arrays.copyOfRange(array, start, index));
			start = index + separator.length;
		}
		result.add(Arrays.copyOfRange(array, start, array.length));
		return result;
	}
}
