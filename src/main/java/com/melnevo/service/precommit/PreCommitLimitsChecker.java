package com.melnevo.service.precommit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;

/**
 * Checks the limits of a pre-commit upload: the number of uploaded (changed and deleted) files and the total size of
 * the uploaded contents.
 */
public class PreCommitLimitsChecker {

	/** The maximal number of changed and deleted files of one upload. */
	public static final int MAX_FILES = 1000;

	/** The maximal total size of the uploaded contents in bytes (UTF-8). */
	public static final long MAX_CONTENT_BYTES = 20L * 1024 * 1024;

	/**
	 * Returns one message per limit that the upload of the given user to the given project exceeds (empty if it keeps
	 * all limits).
	 */
	public static List<String> getLimitViolations(String username, String projectId, PreCommitUploadData uploadData,
			SchemaAwareStorageSystem globalStorageSystem) {
		List<String> violations = new ArrayList<>();
		int fileCount = uploadData.getUniformPathToContentMap().size() + uploadData.getDeletedUniformPaths().size();
		if (fileCount > MAX_FILES) {
			violations.add("The upload of " + username + " to " + projectId + " holds " + fileCount
					+ " files, at most " + MAX_FILES + " are allowed.");
		}
		long contentBytes = 0;
		for (String content : uploadData.getUniformPathToContentMap().values()) {
			contentBytes += content.getBytes(StandardCharsets.UTF_8).length;
		}
		if (contentBytes > MAX_CONTENT_BYTES) {
			violations.add("The upload of " + username + " to " + projectId + " holds " + contentBytes
					+ " bytes of content, at most " + MAX_CONTENT_BYTES + " are allowed.");
		}
		return violations;
	}
}
