package com.melnevo.index.reviews;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** An uploaded review event: a user set the review status of an element (a uniform path) at a commit. */
public class ElementReviewCommit implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The review status of an element. */
	public enum EReviewStatus {

		/** The element was reviewed and accepted. */
		ACCEPTED,

		/** The element was reviewed and needs changes. */
		REJECTED
	}

	/** The commit of the review event. */
	private final CommitDescriptor commit;

	/** The user who uploaded the review event. */
	private final String username;

	/** The uniform path of the reviewed element. */
	private final String uniformPath;

	/** The review status. */
	private final EReviewStatus reviewStatus;

	/** Constructor. */
	public ElementReviewCommit(CommitDescriptor commit, String username, String uniformPath,
			EReviewStatus reviewStatus) {
		this.commit = commit;
		this.username = username;
		this.uniformPath = uniformPath;
		this.reviewStatus = reviewStatus;
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Review of " + uniformPath + " by " + username + " at " + commit + ": " + reviewStatus;
	}
}
