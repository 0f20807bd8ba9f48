package com.melnevo.index.dataflow;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.logging.NoOpLogger;

/**
 * Processor information for tests: temporary files below a given directory (none without one), no profiling, a logger
 * that drops all messages.
 */
public class TestProcessorInfo implements ISolmeRioProcessorInfo {

	/** The directory of the temporary files, or null. */
	private final File tempDirectory;

	/** Constructor for processors that use no temporary files. */
	public TestProcessorInfo() {
		this(null);
	}

	/** Constructor. */
	public TestProcessorInfo(File tempDirectory) {
		this.tempDirectory = tempDirectory;
	}

	/** A logger that drops all messages. */
	private static class DroppingLogger extends NoOpLogger implements ISolmeRioLogger {
		// nothing to add
	}

	/** {@inheritDoc} */
	@Override
	public CanonicalFile getTempFile(String filename, String extension) {
		if (tempDirectory == null) {
			return null;
		}
		try {
			return new CanonicalFile(tempDirectory, filename + extension);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public IProfilingMonitor getProfilingMonitor() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public ISolmeRioLogger getLogger() {
		return new DroppingLogger();
	}
}
