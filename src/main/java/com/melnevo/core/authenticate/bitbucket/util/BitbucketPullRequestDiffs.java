package com.melnevo.core.authenticate.bitbucket.util;

import java.util.ArrayList;
import java.util.List;

/** POJOs for the diff of a pull request as returned by the Bitbucket Server API. Filled by deserialization. */
public class BitbucketPullRequestDiffs {

	/** The diffs of all files of a pull request. */
	public static class PullRequestDiffs {

		/** The per-file diffs. */
		private List<FileDiff> diffs = new ArrayList<>();

		/** Returns the per-file diffs. */
		public List<FileDiff> getDiffs() {
			return diffs;
		}
	}

	/** The diff of one file. */
	public static class FileDiff {

		/** The file before the change (null for added files). */
		private BitbucketPullRequestChanges.PathInfo source;

		/** The file after the change (null for deleted files). */
		private BitbucketPullRequestChanges.PathInfo destination;

		/** The changed hunks. */
		private List<Hunk> hunks = new ArrayList<>();

		/** Returns the path after the change or <code>null</code> for a deleted file. */
		public String getDestinationPath() {
			if (destination == null) {
				return null;
			}
			return destination.getFullPath();
		}

		/** Returns the changed hunks. */
		public List<Hunk> getHunks() {
			return hunks;
		}
	}

	/** A hunk of a file diff. */
	public static class Hunk {

		/** The segments of this hunk. */
		private List<Segment> segments = new ArrayList<>();

		/** Returns the segments. */
		public List<Segment> getSegments() {
			return segments;
		}
	}

	/** A segment of a hunk: a run of lines of one type (ADDED, REMOVED or CONTEXT). */
	public static class Segment {

		/** The type of the segment. */
		private String type;

		/** The lines of the segment. */
		private List<Line> lines = new ArrayList<>();

		/** Returns the type (ADDED, REMOVED or CONTEXT). */
		public String getType() {
			return type;
		}

		/** Returns the lines. */
		public List<Line> getLines() {
			return lines;
		}
	}

	/** One line of a segment. */
	public static class Line {

		/** Line number in the source file. */
		private int source;

		/** Line number in the destination file. */
		private int destination;

		/** Returns the line number in the source file. */
		public int getSource() {
			return source;
		}

		/** Returns the line number in the destination file. */
		public int getDestination() {
			return destination;
		}
	}
}
