/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for a branch object. Only obtainable from a server; the stand-in's server holds none. */
public class BranchObject {

	/** Returns the properties of the branch. */
	public BranchProperties getProperties() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}
}
