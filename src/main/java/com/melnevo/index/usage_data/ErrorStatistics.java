package com.melnevo.index.usage_data;

/**
 * Numbers of logged errors and warnings on the instance (global logs plus the
 * logs of all projects), as reported in the {@link UsageData}.
 */
public class ErrorStatistics {

	/** Number of errors in the worker logs. */
	private final int workerLogErrors;

	/** Number of warnings in the worker logs. */
	private final int workerLogWarnings;

	/** Number of errors in the service logs. */
	private final int serviceLogErrors;

	/** Number of warnings in the service logs. */
	private final int serviceLogWarnings;

	/** Number of parse log entries (each counts as a warning). */
	private final int parseLogWarnings;

	/** Constructor. */
	public ErrorStatistics(int workerLogErrors, int workerLogWarnings, int serviceLogErrors, int serviceLogWarnings,
			int parseLogWarnings) {
		this.workerLogErrors = workerLogErrors;
		this.workerLogWarnings = workerLogWarnings;
		this.serviceLogErrors = serviceLogErrors;
		this.serviceLogWarnings = serviceLogWarnings;
		this.parseLogWarnings = parseLogWarnings;
	}

	/** Returns the number of errors in the worker logs. */
	public int getWorkerLogErrors() {
		return workerLogErrors;
	}

	/** Returns the number of warnings in the worker logs. */
	public int getWorkerLogWarnings() {
		return workerLogWarnings;
	}

	/** Returns the number of errors in the service logs. */
	public int getServiceLogErrors() {
		return serviceLogErrors;
	}

	/** Returns the number of warnings in the service logs. */
	public int getServiceLogWarnings() {
		return serviceLogWarnings;
	}

	/** Returns the number of parse log entries. */
	public int getParseLogWarnings() {
		return parseLogWarnings;
	}
}
