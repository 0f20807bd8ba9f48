/*
 * Converts between Java strings and the modified UTF-8 byte form of data streams, without a length
 * prefix. Chars 1 to 0x7F take one byte, chars up to 0x7FF take two, and all others take three.
 * Char 0 takes the two bytes 0xC0 0x80, so the output never holds a zero byte. decode reverses the
 * same three layouts.
 */
package org.solmerio.lib.commons.serialization;

import java.io.ByteArrayOutputStream;
import java.io.UTFDataFormatException;

/** Encodes and decodes the modified UTF-8 of Java data streams, for strings of any length. */
final class ModifiedUtf8 {

	/** Constructor. */
	private ModifiedUtf8() {
		// utility class
	}

	/** Decodes the bytes. */
	static String decode(byte[] bytes) throws UTFDataFormatException {
		StringBuilder builder = new StringBuilder(bytes.length);
		int i = 0;
		while (i < bytes.length) {
			// Masking with 0xFF turns the signed byte into 0 to 255, so the range tests below
			// work.
			int first = bytes[i] & 0xFF;
			if (first < 0x80) {
				builder.append((char) first);
				i += 1;
			} else if ((first & 0xE0) == 0xC0 && i + 1 < bytes.length) {
				// Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
				builder.append((char) (((first & 0x1F) << 6) | (bytes[i + 1] & 0x3F)));
				i += 2;
			} else if ((first & 0xF0) == 0xE0 && i + 2 < bytes.length) {
				builder.append((char) (((first & 0x0F) << 12) | ((bytes[i + 1] & 0x3F) << 6) | (bytes[i + 2] & 0x3F)));
				i += 3;
			} else {
				// Reached for a lead byte of 0x80 to 0xBF or 0xF0 and above, or for a sequence cut
				// off by the end of the array.
				throw new UTFDataFormatException("Malformed modified UTF-8 at byte " + i);
			}
		}
		return builder.toString();
	}

	/** Encodes the string. */
	static byte[] encode(String string) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(string.length());
		for (int i = 0; i < string.length(); i++) {
			char character = string.charAt(i);
			// Char 0 fails the lower bound here, so it falls to the two-byte branch.
			if (character >= 0x0001 && character <= 0x007F) {
				out.write(character);
			} else if (character <= 0x07FF) {
				out.write(0xC0 | ((character >> 6) & 0x1F));
				out.write(0x80 | (character & 0x3F));
			} else {
				out.write(0xE0 | ((character >> 12) & 0x0F));
				out.write(0x80 | ((character >> 6) & 0x3F));
				out.write(0x80 | (character & 0x3F));
			}
		}
		return out.toByteArray();
	}
}
