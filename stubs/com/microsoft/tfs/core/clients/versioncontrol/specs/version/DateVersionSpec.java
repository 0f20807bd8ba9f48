/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.specs.version;

import java.util.Calendar;

/** Stand-in for the specification of the version at a date. */
public final class DateVersionSpec extends VersionSpec {

	/** The date. */
	private final Calendar date;

	/** Constructor. */
	public DateVersionSpec(Calendar date) {
		this.date = date;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "D" + date.getTime();
	}
}
