package org.solmerio.engine.index.shared;

import java.time.Instant;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class for short log entries, which summarize an event (e.g. a service call or a job) with the numbers of
 * errors and warnings logged for it; the messages themselves are in the detailed log entry.
 */
public abstract class ShortLogEntryBase extends TimestampedObjectBase {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** The number of errors. */
	@JsonProperty("errorCount")
	private final int errorCount;

	/** The number of warnings. */
	@JsonProperty("warningCount")
	private final int warningCount;

	/** The project the entry belongs to; may be {@code null}. */
	@JsonProperty("projectName")
	private final String projectName;

	/** Creates the entry. */
	protected ShortLogEntryBase(long timestamp, int errorCount, int warningCount, String projectName) {
		super(timestamp);
		this.errorCount = errorCount;
		this.warningCount = warningCount;
		this.projectName = projectName;
	}

	/** Returns the number of errors. */
	public int getErrorCount() {
		return errorCount;
	}

	/** Returns the number of warnings. */
	public int getWarningCount() {
		return warningCount;
	}

	/** Returns the project, may be {@code null}. */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * Returns the entry as one line of text (time, project, numbers of errors and warnings), as used for log exports
	 * and for searching the entry.
	 */
	@JsonIgnore
	public String getFormattedLogEntry() {
		StringBuilder builder = new StringBuilder(Instant.ofEpochMilli(getTimestamp()).toString());
		if (projectName != null) {
			builder.append(" [").append(projectName).append("]");
		}
		builder.append(" errors: ").append(errorCount).append(", warnings: ").append(warningCount);
		return builder.toString();
	}

	/** Returns whether the pattern is found in the formatted entry (see {@link #getFormattedLogEntry()}). */
	public boolean matches(Pattern pattern) {
		return pattern.matcher(getFormattedLogEntry()).find();
	}
}
