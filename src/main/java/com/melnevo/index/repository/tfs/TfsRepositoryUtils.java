package com.melnevo.index.repository.tfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.DeletedState;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.RecursionType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.ItemSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.ChangesetVersionSpec;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.LatestVersionSpec;

/** Helpers for reading the changes, revisions and file contents of a TFS repository. */
public class TfsRepositoryUtils {

	/** Returns the item specifications of the changed items below the base path (case-insensitive). */
	public static ItemSpec[] extractItemSpecsFromChanges(Change[] changes, String basePath) {
		return Arrays.stream(changes).map(change -> change.getItem().getServerItem())
				.filter(path -> path.toLowerCase().startsWith(basePath.toLowerCase()))
				.map(path -> new ItemSpec(path, RecursionType.FULL)).toArray(ItemSpec[]::new);
	}

	/**
	 * Returns how the path changed from the old to the new items: added, deleted or edited; {@code null} if it is in
	 * neither.
	 */
	public static ERepositoryChangeType determineChangeType(String path, CaseInsensitiveStringSet oldItems,
			CaseInsensitiveStringSet newItems) {
		boolean isOld = oldItems.contains(path);
		boolean isNew = newItems.contains(path);
		if (isOld && isNew) {
			return ERepositoryChangeType.EDIT;
		}
		if (isNew) {
			return ERepositoryChangeType.ADD;
		}
		if (isOld) {
			return ERepositoryChangeType.DELETE;
		}
		return null;
	}

	/** Returns the contents of the items at the given server paths in the given changeset, in order. */
	public static List<byte[]> getItemContents(VersionControlClient client, String revision, List<String> itemPaths)
			throws RepositoryException {
		List<byte[]> contents = new ArrayList<>();
		for (String itemPath : itemPaths) {
			Item item = client.getItem(itemPath, new ChangesetVersionSpec(Integer.parseInt(revision)),
					DeletedState.NON_DELETED);
			if (item == null) {
				throw new RepositoryException("Item " + itemPath + " not found in changeset " + revision);
			}
			File file = item.downloadFileToTempLocation(client, new File(itemPath).getName());
			try {
				contents.add(Files.readAllBytes(file.toPath()));
			} catch (IOException e) {
				throw new RepositoryException("Could not read item " + itemPath, e);
			} finally {
				file.delete();
			}
		}
		return contents;
	}

	/**
	 * Returns the ids of the changesets of the path from the first to the last given changeset (up to the latest if
	 * the last is {@code null}), ascending, at most the given count.
	 */
	public static List<Integer> getRevisionsBetween(VersionControlClient client, String path, Integer fromRevision,
			Integer toRevision, int maxCount) {
		Changeset[] changesets = client.queryHistory(path, LatestVersionSpec.INSTANCE, 0, RecursionType.FULL, null,
				new ChangesetVersionSpec(fromRevision),
				toRevision == null ? LatestVersionSpec.INSTANCE : new ChangesetVersionSpec(toRevision), maxCount,
				false, false, false, true);
		List<Integer> revisions = new ArrayList<>();
		for (Changeset changeset : changesets) {
			revisions.add(changeset.getChangesetID());
		}
		return revisions;
	}
}
