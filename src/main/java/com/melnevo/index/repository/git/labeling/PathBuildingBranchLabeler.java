package com.melnevo.index.repository.git.labeling;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.solmerio.engine.index.shared.RepositoryException;

import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitRepositoryBase;
import com.melnevo.index.repository.git.GitUtils;

/**
 * Assigns branch names to the commits of a commit graph by building paths:
 * starting at the head commit of each branch, the first-parent path is walked
 * backwards and every commit without a branch name on it is labeled with the
 * branch. Branches are processed by importance (see
 * {@link GitBranchPrioritizer}), so a commit reachable from several branches
 * gets the name of the most important one. Branch names fixed by the caller
 * (commits already indexed) and names already known for a commit are kept.
 */
public class PathBuildingBranchLabeler {

	/**
	 * The branch names by commit name that are known (persisted); new labels are
	 * added to this map.
	 */
	private final Map<String, String> branchNamesByCommitName;

	/** Branch names by commit name that must not change. */
	private final Map<String, String> fixedBranchNamesByCommitName;

	/** The nodes of the commit graph by commit name. */
	private final Map<String, CommitGraphNode> nodesByName;

	/** Orders the branches by importance. */
	private final GitBranchPrioritizer branchPrioritizer;

	/** Whether a branch name is to be labeled at all. */
	private final Predicate<String> branchFilter;

	/** The repository from which the branch heads are read. */
	private final GitRepositoryBase repository;

	/** Constructor. */
	public PathBuildingBranchLabeler(Map<String, String> branchNamesByCommitName,
			Map<String, String> fixedBranchNamesByCommitName, Map<String, CommitGraphNode> nodesByName,
			GitBranchPrioritizer branchPrioritizer, Predicate<String> branchFilter, GitRepositoryBase repository) {
		this.branchNamesByCommitName = branchNamesByCommitName;
		this.fixedBranchNamesByCommitName = fixedBranchNamesByCommitName;
		this.nodesByName = nodesByName;
		this.branchPrioritizer = branchPrioritizer;
		this.branchFilter = branchFilter;
		this.repository = repository;
	}

	/**
	 * Labels the commits of the graph with branch names and records each label
	 * in the known branch names by commit name.
	 */
	public void setBranchLabelsForCommits() throws RepositoryException {
		fixedBranchNamesByCommitName.forEach((commitName, branchName) -> {
			CommitGraphNode node = nodesByName.get(commitName);
			if (node != null) {
				node.setBranchName(branchName);
			}
		});

		Map<String, String> headCommitNamesByBranchName = new TreeMap<>(branchPrioritizer);
		headCommitNamesByBranchName.putAll(readBranchHeads());
		for (Map.Entry<String, String> entry : headCommitNamesByBranchName.entrySet()) {
			labelFirstParentPath(nodesByName.get(entry.getValue()), entry.getKey());
		}

		for (CommitGraphNode node : nodesByName.values()) {
			if (node.hasBranchNameSet()) {
				branchNamesByCommitName.put(node.getName(), node.getBranchName());
			}
		}
	}

	/**
	 * Labels the given node and its first parents with the branch name, up to
	 * the first node that already has a branch name.
	 */
	private static void labelFirstParentPath(CommitGraphNode node, String branchName) {
		while (node != null && !node.hasBranchNameSet()) {
			node.setBranchName(branchName);
			node = node.getFirstParent();
		}
	}

	/**
	 * Reads the branch refs of the repository and returns the name of the head
	 * commit of each included branch whose head is in the graph, by branch name.
	 */
	private Map<String, String> readBranchHeads() throws RepositoryException {
		Map<String, String> headCommitNamesByBranchName = new HashMap<>();
		Repository gitRepository = repository.getRepository();
		try {
			for (Ref ref : gitRepository.getRefDatabase().getRefs()) {
				Optional<String> branchName = GitUtils.getBranchNameFromRef(ref);
				if (branchName.isEmpty() || !branchFilter.test(branchName.get())) {
					continue;
				}
				Ref peeledRef = gitRepository.getRefDatabase().peel(ref);
				ObjectId objectId = peeledRef.getPeeledObjectId();
				if (objectId == null) {
					objectId = peeledRef.getObjectId();
				}
				if (objectId != null && nodesByName.containsKey(objectId.getName())) {
					// A local branch and its remote-tracking branch share the name; the
					// first one read wins.
					headCommitNamesByBranchName.putIfAbsent(branchName.get(), objectId.getName());
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		return headCommitNamesByBranchName;
	}

	/**
	 * Returns the branch names of the head commits (commits without successors)
	 * of the labeled graph, by head commit name.
	 */
	public Map<String, String> extractBranchesWithHeadCommit() {
		Map<String, String> branchNamesByHeadCommitName = new HashMap<>();
		for (CommitGraphNode node : nodesByName.values()) {
			if (node.isHead() && node.hasBranchNameSet()) {
				branchNamesByHeadCommitName.put(node.getName(), node.getBranchName());
			}
		}
		return branchNamesByHeadCommitName;
	}

	/**
	 * Returns the prioritizer by which the branch names suggested for a commit
	 * are ranked against each other.
	 */
	public GitBranchPrioritizer getSuggestions() {
		return branchPrioritizer;
	}
}
