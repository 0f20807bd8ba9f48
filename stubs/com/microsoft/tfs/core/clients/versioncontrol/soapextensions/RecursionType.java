/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for how deep a query recurses below an item. */
public enum RecursionType {

	/** The item and its direct children. */
	ONE_LEVEL,

	/** The item and all its descendants. */
	FULL
}
