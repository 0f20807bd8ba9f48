/* Stand-in for the Team Foundation Server SDK for Java (com.microsoft.tfs), which no public Maven repository serves. Only the members that the code calls; it stands for a TFS that holds nothing (no changesets, items or groups), whose connection check fails as for an unreachable server. */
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

/** Stand-in for the version control client of a TFS that holds no changesets and no items. */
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

	/** Returns the id of the latest changeset: 0, as there is none. */
	public int getLatestChangesetID() {
		return 0;
	}

	/**
	 * Returns the item at the given server path.
	 *
	 * @throws IllegalArgumentException
	 *             always: the server holds no item.
	 */
	public Item getItem(String path) {
		throw new IllegalArgumentException("No item " + path + " on the server");
	}

	/** Returns the item at the given server path and version, or {@code null}: always null. */
	public Item getItem(String path, VersionSpec version, DeletedState deletedState) {
		return null;
	}

	/** Returns the changesets of the path in the version range, at most <code>maxCount</code>: none. */
	public Changeset[] queryHistory(String path, VersionSpec version, int deletionId, RecursionType recursion,
			String user, VersionSpec versionFrom, VersionSpec versionTo, int maxCount, boolean includeFileDetails,
			boolean slotMode, boolean includeDownloadInfo, boolean sortAscending) {
		return new Changeset[0];
	}

	/**
	 * Returns the changeset with the given id.
	 *
	 * @throws IllegalArgumentException
	 *             always: the server holds no changeset.
	 */
	public Changeset getChangeset(int changesetID, boolean includeChanges, boolean includeDownloadInfo,
			String[] changesetPropertyNames, String[] itemPropertyNames) {
		throw new IllegalArgumentException("No changeset " + changesetID + " on the server");
	}

	/**
	 * Returns at most <code>top</code> changes of the changeset.
	 *
	 * @throws IllegalArgumentException
	 *             always: the server holds no changeset.
	 */
	public Change[] getChangesForChangeset(int changesetID, boolean includeDownloadInfo, int top, ItemSpec lastItem,
			String[] itemPropertyNames, boolean includeMergeSourceInfo) {
		throw new IllegalArgumentException("No changeset " + changesetID + " on the server");
	}

	/** Returns the items of each item specification at the version: none for each. */
	public ItemSet[] getItems(ItemSpec[] itemSpecs, VersionSpec version, DeletedState deletedState,
			ItemType itemType) {
		ItemSet[] itemSets = new ItemSet[itemSpecs.length];
		for (int i = 0; i < itemSets.length; i++) {
			itemSets[i] = new ItemSet();
		}
		return itemSets;
	}

	/** Returns the items below the path at the version: none. */
	public ItemSet getItems(String path, VersionSpec version, RecursionType recursion, DeletedState deletedState,
			ItemType itemType, boolean includeDownloadInfo) {
		return new ItemSet();
	}

	/** Returns the items of the item specification at the version: none. */
	public ItemSet getItems(ItemSpec itemSpec, VersionSpec version, DeletedState deletedState, ItemType itemType,
			GetItemsOptions options) {
		return new ItemSet();
	}

	/** Returns the branch objects at or below the item: none. */
	public BranchObject[] queryBranchObjects(ItemIdentifier item, RecursionType recursion) {
		return new BranchObject[0];
	}
}
