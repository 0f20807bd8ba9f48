/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

/** Stand-in for an item of version control. */
public class Item {

	/** Returns the server path of the item. */
	public String getServerItem() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns the kind of the item. */
	public ItemType getItemType() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Downloads the content of the item into a temporary file of the given name and returns the file. */
	public java.io.File downloadFileToTempLocation(
			com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient client, String localFileName) {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}

	/** Returns whether the item is a branch. */
	public boolean isBranch() {
		throw new UnsupportedOperationException("The TFS SDK is not available");
	}
}
