package org.solmerio.engine.service.permissions;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;

/**
 * Creates the keys of the entries of the {@link PermissionIndex}. Keys are
 * plain strings whose parts are joined by "#".
 */
public class PermissionIndexKeyUtils {

	/** The delimiter of key parts. */
	private static final String KEY_DELIMITER = "#";

	/** The types of entries, used as first key part. */
	private enum EEntryType {

		/** Definition of a project role. */
		PROJECT_ROLE,

		/** Definition of a global role. */
		GLOBAL_ROLE,

		/** Role assignments of a subject. */
		ROLE_ASSIGNMENTS
	}

	/** Creates the key of the role assignments of the given subject. */
	public static String createRoleAssignmentKey(ISubject subject) {
		return createRoleAssignmentKey(subject.getSubjectType(), subject.getSubjectId());
	}

	/** Creates the key of the role assignments of the given subject. */
	public static String createRoleAssignmentKey(ESubjectType subjectType, String subjectId) {
		return EEntryType.ROLE_ASSIGNMENTS + KEY_DELIMITER + subjectType + KEY_DELIMITER + subjectId;
	}

	/** Returns the prefix of the keys of all role assignments. */
	public static String createAllRoleAssignmentKeyPrefix() {
		return EEntryType.ROLE_ASSIGNMENTS.toString();
	}

	/** Creates the key of the definition of the global role with the given name. */
	public static String createGlobalRoleKey(String roleName) {
		return EEntryType.GLOBAL_ROLE + KEY_DELIMITER + roleName;
	}

	/** Returns the prefix of the keys of all global role definitions. */
	public static String createAllGlobalRoleKeyPrefix() {
		return EEntryType.GLOBAL_ROLE + KEY_DELIMITER;
	}

	/** Creates the key of the definition of the project role with the given name. */
	public static String createProjectRoleKey(String roleName) {
		return EEntryType.PROJECT_ROLE + KEY_DELIMITER + roleName;
	}

	/** Returns the prefix of the keys of all project role definitions. */
	public static String createAllProjectRoleKeyPrefix() {
		return EEntryType.PROJECT_ROLE + KEY_DELIMITER;
	}
}
