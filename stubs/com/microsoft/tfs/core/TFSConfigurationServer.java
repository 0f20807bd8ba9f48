/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that holds nothing (no changesets, items or groups), whose connection check fails as for an unreachable server. */
package com.microsoft.tfs.core;

/** Stand-in for the configuration server of a TFS. */
public class TFSConfigurationServer {

	/** Closes the connection. */
	public void close() {
		// nothing to close
	}
}
