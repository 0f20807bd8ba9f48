/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol;

/** Stand-in for the options of an item query. */
public enum GetItemsOptions {

	/** Include the branch information of the items. */
	INCLUDE_BRANCH_INFO
}
