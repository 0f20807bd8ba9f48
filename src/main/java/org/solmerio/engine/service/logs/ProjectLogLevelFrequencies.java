package org.solmerio.engine.service.logs;

import org.solmerio.engine.index.core.LogIndexBase;

/** The number of log entries per log level of one project. */
public class ProjectLogLevelFrequencies {

	/** The project name. */
	public final String project;

	/** The number of entries with level info. */
	public final int info;

	/** The number of entries with level warn. */
	public final int warn;

	/** The number of entries with level error. */
	public final int error;

	/**
	 * Constructor.
	 * 
	 * @param frequencies
	 *            the frequencies indexed by the ordinal of
	 *            {@link LogIndexBase.EIndexLogLevel}.
	 */
	public ProjectLogLevelFrequencies(String project, int[] frequencies) {
		this.project = project;
		this.info = frequencies[LogIndexBase.EIndexLogLevel.INFO.ordinal()];
		this.warn = frequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];
		this.error = frequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
	}
}
