package com.melnevo.index.comments;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/** The parameters of a trigger that writes review comments for a commit: the commit and its project's storage. */
public class ReviewCommentTriggerParameters {

	/** The commit the comments are written for. */
	public final CommitDescriptor commit;

	/** The storage system of the commit's project. */
	public final SchemaAwareStorageSystem projectStorageSystem;

	/** Constructor. */
	private ReviewCommentTriggerParameters(CommitDescriptor commit, SchemaAwareStorageSystem projectStorageSystem) {
		this.commit = commit;
		this.projectStorageSystem = projectStorageSystem;
	}

	/** Creates the parameters for the given commit of the project with the given storage system. */
	public static ReviewCommentTriggerParameters create(CommitDescriptor commit,
			SchemaAwareStorageSystem projectStorageSystem) {
		return new ReviewCommentTriggerParameters(commit, projectStorageSystem);
	}
}
