package org.solmerio.lib.commons.filesystem;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * A file input stream that supports {@link #mark(int)} and {@link #reset()} without a buffer, by
 * moving the position of the file's channel. The read limit of mark is not needed and ignored.
 */
public class MarkableFileInputStream extends FilterInputStream {

	/** The stream of the file. */
	private final FileInputStream fileInputStream;

	/** The marked position, or -1 if none was marked. */
	private long markedPosition = -1;

	/** Constructor. */
	public MarkableFileInputStream(FileInputStream fileInputStream) {
		super(fileInputStream);
		this.fileInputStream = fileInputStream;
	}

	/** Returns true. */
	@Override
	public boolean markSupported() {
		return true;
	}

	/** Marks the current position. */
	@Override
	public synchronized void mark(int readLimit) {
		try {
			markedPosition = fileInputStream.getChannel().position();
		} catch (IOException e) {
			markedPosition = -1;
		}
	}

	/** Moves back to the marked position. */
	@Override
	public synchronized void reset() throws IOException {
		if (markedPosition < 0) {
			throw new IOException("No position was marked");
		}
		fileInputStream.getChannel().position(markedPosition);
	}
}
