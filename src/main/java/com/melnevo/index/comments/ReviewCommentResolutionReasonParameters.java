package com.melnevo.index.comments;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * The parameters for explaining why review comments of a commit were resolved: the Melnevo base URL and project the
 * explanation links to, the commit and the project and global storage.
 */
public class ReviewCommentResolutionReasonParameters {

	/** The base URL of the Melnevo instance. */
	public final String baseUrl;

	/** The id of the project. */
	public final String projectId;

	/** The commit whose comments were resolved. */
	public final CommitDescriptor commit;

	/** The storage system of the project. */
	public final SchemaAwareStorageSystem projectStorageSystem;

	/** The global storage system. */
	public final SchemaAwareStorageSystem globalStorageSystem;

	/** Constructor. */
	private ReviewCommentResolutionReasonParameters(String baseUrl, String projectId, CommitDescriptor commit,
			SchemaAwareStorageSystem projectStorageSystem, SchemaAwareStorageSystem globalStorageSystem) {
		this.baseUrl = baseUrl;
		this.projectId = projectId;
		this.commit = commit;
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
	}

	/** Creates the parameters from the given values. */
	public static ReviewCommentResolutionReasonParameters create(String baseUrl, String projectId,
			CommitDescriptor commit, SchemaAwareStorageSystem projectStorageSystem,
			SchemaAwareStorageSystem globalStorageSystem) {
		return new ReviewCommentResolutionReasonParameters(baseUrl, projectId, commit, projectStorageSystem,
				globalStorageSystem);
	}
}
