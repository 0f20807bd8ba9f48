/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; connecting to a TFS fails. */
package com.microsoft.tfs.core.clients.versioncontrol;

import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.BranchObject;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemIdentifier;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemSet;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;

/** Stand-in for the version control client. */
public interface VersionControlClient {

	/** Returns the connection of the client. */
	TFSTeamProjectCollection getConnection();

	/** Returns the id of the latest changeset. */
	int getLatestChangesetID();

	/** Returns the item at the given server path. */
	Item getItem(String path);

	/** Returns the item at the given server path and version, or {@code null}. */
	Item getItem(String path, VersionSpec version, DeletedState deletedState);

	/** Returns the changesets of the path in the version range, at most <code>maxCount</code>. */
	Changeset[] queryHistory(String path, VersionSpec version, int deletionId, RecursionType recursion, String user,
			VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeFileDetails,
			boolean slotMode, boolean includeDownloadInfo, boolean sortAscending);

	/** Returns the changeset with the given id. */
	Changeset getChangeset(int changesetID, boolean includeChanges, boolean includeDownloadInfo,
			String[] changesetPropertyNames, String[] itemPropertyNames);

	/** Returns at most <code>top</code> changes of the changeset. */
	Change[] getChangesForChangeset(int changesetID, boolean includeDownloadInfo, int top, ItemSpec lastItem,
			String[] itemPropertyNames, boolean includeMergeSourceInfo);

	/** Returns the items of each item specification at the version. */
	ItemSet[] getItems(ItemSpec[] itemSpecs, VersionSpec version, DeletedState deletedState, ItemType itemType);

	/** Returns the items below the path at the version. */
	ItemSet getItems(String path, VersionSpec version, RecursionType recursion, DeletedState deletedState,
			ItemType itemType, boolean includeDownloadInfo);

	/** Returns the items of the item specification at the version. */
	ItemSet getItems(ItemSpec itemSpec, VersionSpec version, DeletedState deletedState, ItemType itemType,
			GetItemsOptions options);

	/** Returns the branch objects at or below the item. */
	BranchObject[] queryBranchObjects(ItemIdentifier item, RecursionType recursion);
}
