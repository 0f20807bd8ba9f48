/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for a change of a changeset. Only obtainable from a server; the stand-in's server holds none. */
public class Change {

	/** Returns the changed item. */
	public Item getItem() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns the merge sources of the change, or {@code null}. */
	public MergeSource[] getMergeSources() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}
}
