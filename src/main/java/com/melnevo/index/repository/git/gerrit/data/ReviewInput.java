package com.melnevo.index.repository.git.gerrit.data;

import com.melnevo.index.repository.git.gerrit.EGerritReviewVote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The review posted to a revision of a Gerrit change: a message, a vote on a label and comments by file. See
 * <a href="https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#review-input">ReviewInput</a>.
 * Field names follow the Gerrit REST API, as the object is serialized to JSON as is.
 */
public class ReviewInput {

	/** The message of the review. */
	@SuppressWarnings("unused")
	private final String message;

	/** The votes by label name. */
	@SuppressWarnings("unused")
	private final Map<String, Integer> labels = new HashMap<>();

	/** The comments by file path. */
	@SuppressWarnings("unused")
	private final Map<String, List<CommentInput>> comments = new HashMap<>();

	/** Constructor. */
	public ReviewInput(String label, EGerritReviewVote vote, Collection<CommentInput> comments, String message) {
		this.message = message;
		this.labels.put(label, vote.getValue());
		for (CommentInput comment : comments) {
			this.comments.computeIfAbsent(comment.getPath(), path -> new ArrayList<>()).add(comment);
		}
	}
}
