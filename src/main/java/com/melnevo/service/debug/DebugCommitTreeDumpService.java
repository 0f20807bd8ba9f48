package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.TreeMap;

import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Writes the commit trees of a project (one per repository connection) for debugging: the default
 * branch, the latest revision per branch and every node with its timestamps, state and parents.
 */
public class DebugCommitTreeDumpService {

	/**
	 * Writes all commit trees of the given project.
	 *
	 * @param projectStorageSystem
	 *            the storage system of the project.
	 * @param anonymize
	 *            whether revisions and branch names are replaced by stable pseudonyms (such as
	 *            <code>revision-1</code> and <code>branch-1</code>), so that the dump can be shared
	 *            without revealing repository details. The structure of the trees is kept.
	 * @param writer
	 *            the writer to write to.
	 */
	public static void generateDump(SchemaAwareStorageSystem projectStorageSystem, boolean anonymize,
			PrintWriter writer) throws StorageException {
		Pseudonyms pseudonyms = new Pseudonyms(anonymize);
		PairList<String, CommitTree> trees = IndexUtils.listCommitTrees(projectStorageSystem);
		writer.println("# " + trees.size() + " commit trees");
		for (Pair<String, CommitTree> storeAndTree : trees) {
			dumpTree(storeAndTree.getFirst(), storeAndTree.getSecond(), pseudonyms, writer);
		}
		writer.flush();
	}

	/** Writes a single commit tree. */
	private static void dumpTree(String storeName, CommitTree tree, Pseudonyms pseudonyms, PrintWriter writer) {
		List<CommitTreeNode> nodes = tree.getAllNodes();
		writer.println();
		writer.println("## Commit tree " + storeName + " (" + nodes.size() + " nodes)");
		writer.println("Default branch: " + pseudonyms.branch(tree.getDefaultBranchName()));

		Map<String, String> latestByBranch = new TreeMap<>();
		tree.getLatestContainedRevisionByBranch()
				.forEach((branch, revision) -> latestByBranch.put(pseudonyms.branch(branch), pseudonyms.revision(revision)));
		writer.println("Latest revision per branch:");
		latestByBranch.forEach((branch, revision) -> writer.println("  " + branch + ": " + revision));

		writer.println("Nodes (revision@branch original-timestamp adjusted-timestamp state <- parents):");
		nodes.sort(Comparator.comparing((CommitTreeNode node) -> String.valueOf(node.getRevision().getBranchName()))
				.thenComparingLong(CommitTreeNode::getOriginalTimestamp)
				.thenComparing(node -> String.valueOf(node.getRevision().getRevision())));
		for (CommitTreeNode node : nodes) {
			StringBuilder line = new StringBuilder("  ");
			line.append(format(node.getRevision(), pseudonyms));
			line.append(' ').append(node.getOriginalTimestamp());
			OptionalLong adjusted = node.getAdjustedTimestamp();
			line.append(' ').append(adjusted.isPresent() ? String.valueOf(adjusted.getAsLong()) : "-");
			line.append(' ').append(node.getState());
			line.append(" <-");
			if (node.getParentRevisions().isEmpty()) {
				line.append(" (root)");
			}
			for (CommitTreeRevision parent : node.getParentRevisions()) {
				line.append(' ').append(format(parent, pseudonyms));
			}
			writer.println(line);
		}
	}

	/** Formats a revision as <code>revision@branch</code>. */
	private static String format(CommitTreeRevision revision, Pseudonyms pseudonyms) {
		return pseudonyms.revision(revision.getRevision()) + "@" + pseudonyms.branch(revision.getBranchName());
	}

	/** Replaces revisions and branch names by stable pseudonyms, if anonymization is enabled. */
	private static class Pseudonyms {

		/** Whether anonymization is enabled. */
		private final boolean enabled;

		/** The pseudonyms of the revisions. */
		private final Map<String, String> revisions = new HashMap<>();

		/** The pseudonyms of the branch names. */
		private final Map<String, String> branches = new HashMap<>();

		/** Constructor. */
		private Pseudonyms(boolean enabled) {
			this.enabled = enabled;
		}

		/** Returns the pseudonym of the revision (or the revision itself if not anonymizing). */
		private String revision(String revision) {
			return pseudonym(revision, revisions, "revision-");
		}

		/** Returns the pseudonym of the branch (or the branch itself if not anonymizing). */
		private String branch(String branch) {
			return pseudonym(branch, branches, "branch-");
		}

		/** Returns the pseudonym of the value from the given map, creating a new one if needed. */
		private String pseudonym(String value, Map<String, String> pseudonyms, String prefix) {
			if (!enabled || value == null) {
				return value;
			}
			return pseudonyms.computeIfAbsent(value, key -> prefix + (pseudonyms.size() + 1));
		}
	}
}
