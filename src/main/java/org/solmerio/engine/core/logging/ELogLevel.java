package org.solmerio.engine.core.logging;

/**
 * Levels of logged messages, ordered from least to most severe.
 */
public enum ELogLevel {

	/** Debug messages. */
	DEBUG,

	/** Informational messages. */
	INFO,

	/** Warnings. */
	WARN,

	/** Errors. */
	ERROR,

	/** Errors after which the operation could not continue. */
	FATAL
}
