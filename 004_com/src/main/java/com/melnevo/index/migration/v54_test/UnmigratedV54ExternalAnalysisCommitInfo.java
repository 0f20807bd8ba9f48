/*
 * Legacy-shaped class that stored commit info is rebuilt into during the version 54 migration,
 * with its commit held through the v42 clone base class.
 * MigrateVersion54ExternalAnalysisTestUniformPaths renames the stored class to this one, reads the
 * values through the getters and copies them into the current ExternalAnalysisCommitInfo.
 */
package com.melnevo.index.migration.v54_test;

import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitAssociatedObjectBase;
import com.melnevo.index.migration.blacklist_v42_clone.MigrateV42CommitDescriptor;

import java.io.Serializable;

import org.solmerio.engine.index.core.KeyDelta;

public class UnmigratedV54ExternalAnalysisCommitInfo
		extends MigrateV42CommitAssociatedObjectBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields are filled from the stored data under the renamed class, so their names and
	 * types follow the stored layout.
	 */
	private final String username;
	private final String message;
	private final String partition;
	private final KeyDelta fileDelta;

	public UnmigratedV54ExternalAnalysisCommitInfo(MigrateV42CommitDescriptor commit, String username, String message,
			String partition, KeyDelta fileDelta) {
		super(commit);
		this.username = username;
		this.message = message;
		this.partition = partition;
		this.fileDelta = fileDelta;
	}

	public String getUsername() {
		return username;
	}

	public String getMessage() {
		return message;
	}

	public String getPartition() {
		return partition;
	}

	public KeyDelta getFileDelta() {
		return fileDelta;
	}
}
