package com.melnevo.index.merge_request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/**
 * The result of resolving a merge of a source commit into a target commit: the merge base (the newest common ancestor)
 * and the commits of the source that are not contained in the target yet.
 */
public class MergeBaseInfo implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The merge base, i.e. the newest commit that is an ancestor of both source and target. */
	public final CommitDescriptor mergeBase;

	/** The commits reachable from the source that are not reachable from the target, newest first. */
	private final List<ParentedCommitDescriptor> ancestorsOfSource;

	/** Constructor. */
	public MergeBaseInfo(CommitDescriptor mergeBase, List<ParentedCommitDescriptor> ancestorsOfSource) {
		this.mergeBase = mergeBase;
		this.ancestorsOfSource = new ArrayList<>(ancestorsOfSource);
	}

	/** Returns the commits reachable from the source that are not reachable from the target, newest first. */
	public List<ParentedCommitDescriptor> getAncestorsOfSource() {
		return ancestorsOfSource;
	}

	/** Returns the commits that the merge brings into the target, newest first. */
	public List<CommitDescriptor> getRelevantCommits() {
		return new ArrayList<>(ancestorsOfSource);
	}
}
