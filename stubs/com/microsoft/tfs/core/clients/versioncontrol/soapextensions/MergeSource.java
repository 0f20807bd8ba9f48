/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; connecting to a TFS fails. */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for the source of a merge. Only obtainable from a server, which the stand-in never reaches. */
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
