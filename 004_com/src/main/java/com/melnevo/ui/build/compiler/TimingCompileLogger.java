package com.melnevo.ui.build.compiler;

import java.text.DecimalFormat;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Wrapper around a logger that logs with a time stamp of the time since instantiation of this logger as well as a
 * prefix including the given script name.
 */
public class TimingCompileLogger {
	private final ILogger logger;
	private final String scriptName;
	private final long startTime = System.currentTimeMillis();
	/**
	 * DecimalFormat is not thread-safe. Here it is used only inside the class-wide lock in log().
	 */
	private final DecimalFormat timestampFormatter = new DecimalFormat("0.0");

	/** Constructor. */
	public TimingCompileLogger(ILogger logger, String scriptName) {
		this.logger = logger;
		this.scriptName = scriptName;
	}

	private String getTimestampPrefix() {
		// Elapsed time is shown in seconds with one decimal, so 2345 ms gives "2.3 s" followed by
		// the script name and a tab.
		return timestampFormatter.format((System.currentTimeMillis() - startTime) / 1000.0) + " s " + scriptName
				+ ":\t";
	}

	/** Log the given message. */
	public void log(String message) {
		log(message, null);
	}

	/** Log the given message. */
	public void log(String message, Throwable t) {
		// serialize logging across all instances
		synchronized (TimingCompileLogger.class) {
			logger.info(getTimestampPrefix() + message, t);
		}
	}
}
