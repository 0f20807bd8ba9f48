package org.solmerio.lib.commons.io;

import java.io.IOException;
import java.io.Writer;

/**
 * A writer that passes at most the given number of characters to the wrapped writer; everything
 * after that is dropped.
 */
public class LimitedWriter extends Writer {

	/** The wrapped writer. */
	private final Writer writer;

	/** The number of characters that may still be written. */
	private long remaining;

	/** Constructor. */
	public LimitedWriter(Writer writer, long maxChars) {
		this.writer = writer;
		this.remaining = maxChars;
	}

	/** {@inheritDoc} */
	@Override
	public void write(char[] buffer, int offset, int length) throws IOException {
		int allowed = (int) Math.min(length, Math.max(0, remaining));
		if (allowed > 0) {
			writer.write(buffer, offset, allowed);
			remaining -= allowed;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void flush() throws IOException {
		writer.flush();
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		writer.close();
	}
}
