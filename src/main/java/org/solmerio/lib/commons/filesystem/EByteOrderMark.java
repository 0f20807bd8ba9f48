package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

/** The byte order marks of the Unicode encodings. */
public enum EByteOrderMark {

	/** UTF-32, big endian. */
	UTF_32BE(Charset.forName("UTF-32BE"), 0x00, 0x00, 0xFE, 0xFF),

	/** UTF-32, little endian. */
	UTF_32LE(Charset.forName("UTF-32LE"), 0xFF, 0xFE, 0x00, 0x00),

	/** UTF-8. */
	UTF_8(StandardCharsets.UTF_8, 0xEF, 0xBB, 0xBF),

	/** UTF-16, big endian. */
	UTF_16BE(StandardCharsets.UTF_16BE, 0xFE, 0xFF),

	/** UTF-16, little endian. */
	UTF_16LE(StandardCharsets.UTF_16LE, 0xFF, 0xFE);

	/** The longest mark. */
	private static final int MAX_LENGTH = 4;

	/** The encoding. */
	private final Charset encoding;

	/** The bytes of the mark. */
	private final byte[] bytes;

	/** Constructor. */
	EByteOrderMark(Charset encoding, int... bytes) {
		this.encoding = encoding;
		this.bytes = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			this.bytes[i] = (byte) bytes[i];
		}
	}

	/** Returns the encoding. */
	public Charset getEncoding() {
		return encoding;
	}

	/**
	 * Reads the byte order mark at the start of the stream, if there is one, and positions the
	 * stream after it. The stream must support mark and reset; a stream that does not is left
	 * untouched and no mark is reported.
	 */
	public static Optional<EByteOrderMark> skipBOM(InputStream stream) throws IOException {
		if (!stream.markSupported()) {
			return Optional.empty();
		}
		stream.mark(MAX_LENGTH);
		byte[] start = stream.readNBytes(MAX_LENGTH);
		stream.reset();
		for (EByteOrderMark mark : values()) {
			if (start.length >= mark.bytes.length
					&& Arrays.equals(mark.bytes, 0, mark.bytes.length, start, 0, mark.bytes.length)) {
				stream.skipNBytes(mark.bytes.length);
				return Optional.of(mark);
			}
		}
		return Optional.empty();
	}
}
