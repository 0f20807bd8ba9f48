/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/** Stand-in for the identifier of an item at a version. */
public class ItemIdentifier {

	/** The server path of the item. */
	private final String item;

	/** The version of the item. */
	private final VersionSpec version;

	/** The deletion id (0 for items that are not deleted). */
	private final int deletionId;

	/** Constructor. */
	public ItemIdentifier(String item, VersionSpec version, int deletionId) {
		this.item = item;
		this.version = version;
		this.deletionId = deletionId;
	}

	/** Returns the server path of the item. */
	public String getItem() {
		return item;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return item + ";" + version + (deletionId == 0 ? "" : ";X" + deletionId);
	}
}
