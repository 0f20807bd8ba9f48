package com.melnevo.core.authenticate.bitbucket.util;

import java.util.ArrayList;
import java.util.List;

/** POJOs for the changes of a pull request as returned by the Bitbucket Server API. */
public class BitbucketPullRequestChanges {

	/** One page of changes of a pull request. Filled by deserialization. */
	public static class PullRequestChanges {

		/** The changed paths. */
		private List<DiffPath> values = new ArrayList<>();

		/** Returns the changed paths. */
		public List<DiffPath> getValues() {
			return values;
		}
	}

	/** A changed file of a pull request. */
	public static class DiffPath {

		/** The path of the file after the change. */
		private PathInfo path;

		/** Returns the path of the changed file (or <code>null</code> if unknown). */
		public String getPath() {
			if (path == null) {
				return null;
			}
			return path.getFullPath();
		}
	}

	/** The path object of Bitbucket, which carries the full path in its "toString" field. */
	public static class PathInfo {

		/** The full path. */
		private String toString;

		/** Returns the full path. */
		public String getFullPath() {
			return toString;
		}
	}
}
