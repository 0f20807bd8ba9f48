package com.melnevo.index.merge_request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves the merge base of two commits in the commit graph of a project.
 */
public class MergeBaseResolver {

	/** Marks a commit as reachable from the source. */
	private static final int FROM_SOURCE = 1;

	/** Marks a commit as reachable from the target. */
	private static final int FROM_TARGET = 2;

	/**
	 * Computes the merge base of the given source and target commits and the commits of the source that are not yet
	 * in the target. The graph is walked from both commits backwards, newest commit first, so the first commit reached
	 * from both sides is the newest common ancestor. Returns an empty optional if the commits have no common ancestor
	 * in the analyzed history.
	 */
	public static Optional<MergeBaseInfo> computeMergeBaseInfo(CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		Map<String, Integer> reachability = new HashMap<>();
		PriorityQueue<ParentedCommitDescriptor> queue = new PriorityQueue<>(
				Comparator.comparingLong(CommitDescriptor::getTimestamp).reversed());
		enqueue(sourceCommit, FROM_SOURCE, commitDescriptorIndex, reachability, queue);
		enqueue(targetCommit, FROM_TARGET, commitDescriptorIndex, reachability, queue);

		List<ParentedCommitDescriptor> ancestorsOfSource = new ArrayList<>();
		ParentedCommitDescriptor mergeBase = null;
		while (!queue.isEmpty()) {
			if (mergeBase != null && onlyCommonCommitsQueued(queue, reachability)) {
				break;
			}
			ParentedCommitDescriptor commit = queue.poll();
			int flags = reachability.get(toKey(commit));
			if (flags == (FROM_SOURCE | FROM_TARGET)) {
				if (mergeBase == null) {
					mergeBase = commit;
				}
			} else if (flags == FROM_SOURCE) {
				ancestorsOfSource.add(commit);
			}
			for (CommitDescriptor parent : commit.getParentCommits()) {
				enqueue(parent, flags, commitDescriptorIndex, reachability, queue);
			}
		}
		if (mergeBase == null) {
			return Optional.empty();
		}
		return Optional.of(new MergeBaseInfo(mergeBase, ancestorsOfSource));
	}

	/** Returns whether every queued commit is reachable from both the source and the target. */
	private static boolean onlyCommonCommitsQueued(PriorityQueue<ParentedCommitDescriptor> queue,
			Map<String, Integer> reachability) {
		return queue.stream().allMatch(queued -> reachability.get(toKey(queued)) == (FROM_SOURCE | FROM_TARGET));
	}

	/**
	 * Marks the given commit as reachable with the given flags and queues it if that changed its reachability. Commits
	 * unknown to the index are ignored.
	 */
	private static void enqueue(CommitDescriptor commit, int flags, CommitDescriptorIndex commitDescriptorIndex,
			Map<String, Integer> reachability, PriorityQueue<ParentedCommitDescriptor> queue)
			throws StorageException {
		String key = toKey(commit);
		int oldFlags = reachability.getOrDefault(key, 0);
		int newFlags = oldFlags | flags;
		if (newFlags == oldFlags) {
			return;
		}
		ParentedCommitDescriptor parentedCommit = commitDescriptorIndex.getCommit(commit);
		if (parentedCommit == null) {
			return;
		}
		reachability.put(key, newFlags);
		// re-queue the commit to propagate the new flags; a stale earlier entry sees the current flags as well
		queue.removeIf(queued -> toKey(queued).equals(key));
		queue.add(parentedCommit);
	}

	/** Returns a key that identifies the commit independent of its concrete class. */
	private static String toKey(CommitDescriptor commit) {
		return commit.getBranchName() + "@" + commit.getTimestamp();
	}
}
