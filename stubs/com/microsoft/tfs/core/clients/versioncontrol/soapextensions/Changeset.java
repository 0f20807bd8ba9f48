/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import java.util.Calendar;

/** Stand-in for a changeset. Only obtainable from a server; the stand-in's server holds none. */
public class Changeset {

	/** Returns the id of the changeset. */
	public int getChangesetID() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns the date of the changeset. */
	public Calendar getDate() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns the owner of the changeset. */
	public String getOwner() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns the comment of the changeset. */
	public String getComment() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}
}
