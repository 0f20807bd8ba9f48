package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Locale;

/**
 * A check of cppcheck, as listed in the XML output of {@code cppcheck --errorlist}: an {@code error} element with
 * the attributes {@code id}, {@code severity}, {@code msg} and {@code verbose}. Errors are ordered by id.
 */
@XStreamAlias("error")
public class CppcheckError implements Comparable<CppcheckError> {

	/** The id of the check. */
	@XStreamAsAttribute
	private String id;

	/** The severity, in lower case as written by cppcheck. */
	@XStreamAsAttribute
	private String severity;

	/** The short message. */
	@XStreamAsAttribute
	private String msg;

	/** The long message. */
	@XStreamAsAttribute
	private String verbose;

	/** Returns the id of the check. */
	public String getId() {
		return id;
	}

	/** Returns the severity, {@link ECppcheckSeverity#UNKNOWN} for unknown severities. */
	public ECppcheckSeverity getSeverity() {
		if (severity == null) {
			return ECppcheckSeverity.UNKNOWN;
		}
		try {
			return ECppcheckSeverity.valueOf(severity.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return ECppcheckSeverity.UNKNOWN;
		}
	}

	/** Returns the short message. */
	public String getMessage() {
		return msg;
	}

	/** Returns the long message. */
	public String getVerboseMessage() {
		return verbose;
	}

	/** Orders by id. */
	@Override
	public int compareTo(CppcheckError other) {
		return String.valueOf(id).compareTo(String.valueOf(other.id));
	}
}
