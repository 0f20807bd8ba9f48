package com.melnevo.core.authenticate.bitbucket.util;

/** POJOs for pull request comments of the Bitbucket Server API. */
public class BitbucketServerPullRequestComment {

	/** A comment as read from Bitbucket. Filled by deserialization. */
	public static class PullRequestComment {

		/** The id of the comment. */
		private long id;

		/** The version of the comment, needed for deleting it. */
		private int version;

		/** The text of the comment. */
		private String text;

		/** @see #id */
		public long getId() {
			return id;
		}

		/** @see #version */
		public int getVersion() {
			return version;
		}

		/** @see #text */
		public String getText() {
			return text;
		}
	}

	/** A comment to be posted that is anchored at a line of a file. */
	public static class PullRequestInlineComment {

		/** The text of the comment. */
		private final String text;

		/** Where the comment is anchored. */
		private final Anchor anchor;

		/**
		 * Constructor.
		 * 
		 * @param lineType
		 *            ADDED, REMOVED or CONTEXT, as the line appears in the diff.
		 */
		public PullRequestInlineComment(String text, String path, int line, String lineType) {
			this.text = text;
			this.anchor = new Anchor(path, line, lineType);
		}

		/** @see #text */
		public String getText() {
			return text;
		}

		/** Returns the path the comment is anchored at. */
		public String getPath() {
			return anchor.path;
		}

		/** Returns the line the comment is anchored at. */
		public int getLine() {
			return anchor.line;
		}
	}

	/** The anchor of an inline comment. */
	private static class Anchor {

		/** The path of the file. */
		private final String path;

		/** The line number. */
		private final int line;

		/** The type of the line in the diff. */
		private final String lineType;

		/** The file side of the diff the line belongs to. */
		private final String fileType;

		/** Constructor. */
		private Anchor(String path, int line, String lineType) {
			this.path = path;
			this.line = line;
			this.lineType = lineType;
			if ("REMOVED".equals(lineType)) {
				this.fileType = "FROM";
			} else {
				this.fileType = "TO";
			}
		}
	}
}
