/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the source of a merge. Only obtainable from a server; the stand-in's server holds none. */
public class MergeSource {

	/** Returns the server path of the source item. */
	public String getServerItem() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns the first changeset of the merged range. */
	public int getVersionFrom() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}
}
