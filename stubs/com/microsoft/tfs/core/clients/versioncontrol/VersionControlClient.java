/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; connecting to a TFS fails. */
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;

/** Stand-in for the version control client. */
public interface VersionControlClient {

	/** Returns the connection of the client. */
	TFSTeamProjectCollection getConnection();

	/** Returns the id of the latest changeset. */
	int getLatestChangesetID();

	/** Returns the item at the given server path. */
	Item getItem(String path);
}
