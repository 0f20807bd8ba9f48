package com.melnevo.index.repository.git.gerrit.data;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * A parsed Gerrit comment input. See
 * <a href=" https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#comment-input">CommentInput</a>
 * on Gerrit server.
 */
public class CommentInput {

	private final String path;
	private final String message;
	private final CommentRange range;
	private final boolean unresolved;

	/** Constructor. */
	public CommentInput(String path, String message, CommentRange range, boolean unresolved) {
		this.path = path;
		this.message = message;
		this.range = range;
		this.unresolved = unresolved;
	}

	/**
	 * Constructs a Gerrit review comment input from a {@link TrackedFinding}.
	 * 
	 * @param finding
	 *            to convert.
	 * @param findingsDetailLink
	 *            link to this finding's source location in Melnevo.
	 * @param commitToBeVotedOn
	 *            commit the review is targeted on. If the {@link TrackedFinding} was added in this commit, it is marked
	 *            as {@code [NEW]}.
	 */
	public CommentInput(TrackedFinding finding, String findingsDetailLink, CommitDescriptor commitToBeVotedOn) {
		// Findings converted this way always produce unresolved comments, so each one opens a
		// discussion.
		this(finding.getLocation().getUniformPath(), createMessage(finding, findingsDetailLink, commitToBeVotedOn),
				createCommentRange(finding),
				// unresolved=true will create a discussion in Gerrit UI
				true);
	}

	/** Gerrit needs the start line number to annotate the change. */
	public static CommentRange createCommentRange(TrackedFinding finding) {
		ElementLocation location = finding.getLocation();
		if (location instanceof TextRegionLocation) {
			TextRegionLocation textLocation = (TextRegionLocation) location;
			// Only text region locations carry a line; every other location kind falls back to
			// line 1 below.
			return new CommentRange(textLocation.getRawStartLine());
		}

		// default to 1 to be sure there is some start line given --
		// otherwise the Gerrit request will fail
		return new CommentRange(1);
	}

	/** Create the Gerrit review comment message for a new TrackedFinding. */
	private static String createMessage(TrackedFinding finding, String findingsDetailLink,
			CommitDescriptor commitToBeVotedOn) {
		StringBuilder sb = new StringBuilder();

		// A null commit means no finding gets the [NEW] prefix. Matching is by equality with the
		// finding's birth commit.
		if (commitToBeVotedOn != null && commitToBeVotedOn.equals(finding.getBirthCommit())) {
			// prepend [NEW] to mark findings introduced by this change/commit
			sb.append("[NEW] ");
		}

		// add icon and message in line, since multi-line message has bad visibility in Gerrit
		switch (finding.getAssessment()) {
		case RED:
			// The icon goes in front of the message text rather than on its own line.
			sb.appendCodePoint(0x26D4 /* "no entry sign" */);
			break;
		case YELLOW:
			sb.appendCodePoint(0x26A0 /* "warning sign" */);
			break;
		// GREEN and any other assessment add no icon. The space below is still appended, so the
		// message then starts with a space.
		case GREEN: /* no mark */
		default: /* no mark */
		}
		sb.append(" ");
		sb.append(finding.getMessage());

		// The detail link always goes on a second line after the message.
		sb.append("\n");
		sb.append(findingsDetailLink);
		return sb.toString();
	}

	/** Returns the path contained in this comment input. */
	public String getPath() {
		return path;
	}

}
