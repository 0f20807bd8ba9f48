/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that cannot be reached: every call that would reach the server fails. */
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

/**
 * Stand-in for the version control client of a TFS that cannot be reached: every call that would reach the server
 * fails.
 */
public class VersionControlClient {

	/** The connection of the client. */
	private final TFSTeamProjectCollection connection;

	/** Constructor. */
	public VersionControlClient(TFSTeamProjectCollection connection) {
		this.connection = connection;
	}

	/** Returns the connection of the client. */
	public TFSTeamProjectCollection getConnection() {
		return connection;
	}

	/** Returns the id of the latest changeset; fails as the server cannot be reached. */
	public int getLatestChangesetID() {
		throw connection.createUnreachableException();
	}

	/** Returns the item at the given server path; fails as the server cannot be reached. */
	public Item getItem(String path) {
		throw connection.createUnreachableException();
	}

	/**
	 * Returns the item at the given server path and version, or {@code null}; fails as the server cannot be reached.
	 */
	public Item getItem(String path, VersionSpec version, DeletedState deletedState) {
		throw connection.createUnreachableException();
	}

	/**
	 * Returns the changesets of the path in the version range, at most <code>maxCount</code>; fails as the server
	 * cannot be reached.
	 */
	public Changeset[] queryHistory(String path, VersionSpec version, int deletionId, RecursionType recursion,
			String user, VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeFileDetails,
			boolean slotMode, boolean includeDownloadInfo, boolean sortAscending) {
		throw connection.createUnreachableException();
	}

	/** Returns the changeset with the given id; fails as the server cannot be reached. */
	public Changeset getChangeset(int changesetID, boolean includeChanges, boolean includeDownloadInfo,
			String[] changesetPropertyNames, String[] itemPropertyNames) {
		throw connection.createUnreachableException();
	}

	/** Returns at most <code>top</code> changes of the changeset; fails as the server cannot be reached. */
	public Change[] getChangesForChangeset(int changesetID, boolean includeDownloadInfo, int top, ItemSpec lastItem,
			String[] itemPropertyNames, boolean includeMergeSourceInfo) {
		throw connection.createUnreachableException();
	}

	/** Returns the items of each item specification at the version; fails as the server cannot be reached. */
	public ItemSet[] getItems(ItemSpec[] itemSpecs, VersionSpec version, DeletedState deletedState,
			ItemType itemType) {
		throw connection.createUnreachableException();
	}

	/** Returns the items below the path at the version; fails as the server cannot be reached. */
	public ItemSet getItems(String path, VersionSpec version, RecursionType recursion, DeletedState deletedState,
			ItemType itemType, boolean includeDownloadInfo) {
		throw connection.createUnreachableException();
	}

	/** Returns the items of the item specification at the version; fails as the server cannot be reached. */
	public ItemSet getItems(ItemSpec itemSpec, VersionSpec version, DeletedState deletedState, ItemType itemType,
			GetItemsOptions options) {
		throw connection.createUnreachableException();
	}

	/** Returns the branch objects at or below the item; fails as the server cannot be reached. */
	public BranchObject[] queryBranchObjects(ItemIdentifier item, RecursionType recursion) {
		throw connection.createUnreachableException();
	}
}
