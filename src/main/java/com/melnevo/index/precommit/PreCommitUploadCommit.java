package com.melnevo.index.precommit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A precommit upload of a user: the changed files (relative to a parent commit)
 * that are analyzed as one commit on the user's precommit branch. The commit is
 * placed on that branch at the time the upload is created.
 */
public class PreCommitUploadCommit implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The user who uploaded the changes. */
	private final String username;

	/** The commit of the upload on the precommit branch, with the parent the changes refer to. */
	private final ParentedCommitDescriptor commit;

	/** Uniform paths and contents of the added files. */
	private final PairList<String, String> newFiles;

	/** Uniform paths and contents of the changed files. */
	private final PairList<String, String> changedFiles;

	/** Uniform paths of the deleted files. */
	private final ArrayList<String> deletedFiles;

	/**
	 * Constructor.
	 *
	 * @param username     the user who uploaded the changes
	 * @param parentCommit the commit the changes refer to
	 * @param newFiles     uniform paths and contents of the added files
	 * @param changedFiles uniform paths and contents of the changed files
	 * @param deletedFiles uniform paths of the deleted files
	 */
	public PreCommitUploadCommit(String username, CommitDescriptor parentCommit, PairList<String, String> newFiles,
			PairList<String, String> changedFiles, List<String> deletedFiles) {
		this.username = username;
		this.commit = new ParentedCommitDescriptor(new CommitDescriptor(
				PreCommitUtils.createPrecommitBranchName(username), System.currentTimeMillis()),
				Collections.singletonList(parentCommit));
		this.newFiles = newFiles;
		this.changedFiles = changedFiles;
		this.deletedFiles = new ArrayList<>(deletedFiles);
	}

	/** Returns the commit of the upload on the precommit branch, with the parent the changes refer to. */
	public ParentedCommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the timestamp of the upload commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the uniform paths and contents of the added files. */
	public PairList<String, String> getNewFiles() {
		return newFiles;
	}

	/** Returns the uniform paths and contents of the changed files. */
	public PairList<String, String> getChangedFiles() {
		return changedFiles;
	}

	/** Returns the uniform paths of the deleted files. */
	public List<String> getDeletedFiles() {
		return deletedFiles;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Precommit upload of " + username + " at " + commit + ": " + newFiles.size() + " new, "
				+ changedFiles.size() + " changed, " + deletedFiles.size() + " deleted files";
	}
}
