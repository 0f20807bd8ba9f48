package com.melnevo.index.repository.git.gerrit.data;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Subset of a Gerrit patch set description. See
 * <a href="https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#revision-info">RevisionInfo</a>.
 */
public class RevisionInfo {

	/** The patch set number. */
	public Integer _number;

	/** The Git reference of the patch set. */
	public String ref;

	/** The files of the patch set by path. Only set if files are requested. */
	public Map<String, FileInfo> files;

	/** Returns the paths of the files of the patch set, empty if files were not requested. */
	public Set<String> getFilenames() {
		if (files == null) {
			return Collections.emptySet();
		}
		return files.keySet();
	}
}
