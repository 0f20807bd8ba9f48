package com.melnevo.index.migration.permissions_v62;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;

/**
 * Keys are plain strings whose parts are joined by "#".
 */
public class UnmigratedV62PermissionIndexKeyUtils {

	/** The key delimiter */
	private final static String KEY_DELIMITER = "#";

	/** Enum for easier checking which type of entry should be extracted from a batch. */
	private enum EEntryType {
		/** Description of roles */
		ROLE_SCHEMA,
		/** Role assignments */
		ROLE_ASSIGNMENTS
	}


	/** Creates a key for storing and identifying a set of role assignments for a given subject. */
	public static String createRoleAssignmentKey(ISubject subject) {
		return createRoleAssignmentKey(subject.getSubjectType(), subject.getSubjectId());
	}

	/**
	 * Creates a key for storing and identifying a set of role assignments for a given subject type and subject id.
	 */
	public static String createRoleAssignmentKey(ESubjectType subjectType, String subjectId) {
		// Example: subject type T and id "42" give "ROLE_ASSIGNMENTS#T#42", with the type taken
		// from toString.
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER + subjectType + KEY_DELIMITER + subjectId;
	}

	/**
	 * Returns the prefix to gather all role assignment keys.
	 */
	public static String createAllRoleAssignmentKeyPrefix() {
		// The prefix has no trailing delimiter, so any key beginning with "ROLE_ASSIGNMENTS"
		// matches.
		return EEntryType.ROLE_ASSIGNMENTS.toString();
	}

	/**
	 * Creates a key for storing and identifying the role schema.
	 */
	public static String createRoleSchemaKey() {
		// The schema key is the bare enum name without a delimiter.
		return EEntryType.ROLE_SCHEMA.toString();
	}
}
