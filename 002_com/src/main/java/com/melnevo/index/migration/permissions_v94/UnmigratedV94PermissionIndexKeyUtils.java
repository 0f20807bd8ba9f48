package com.melnevo.index.migration.permissions_v94;

/** Utility methods for creating keys for permission index entries. */
public class UnmigratedV94PermissionIndexKeyUtils {

	/** Prefix for differentiating index keys of different types. */
	private enum EEntryType {
		PROJECT_ROLE, GLOBAL_ROLE, ROLE_ASSIGNMENTS
	}

	private static final String KEY_DELIMITER = "#";

	/** Key prefix required to load all role assignments. */
	public static String createAllRoleAssignmentKeyPrefix() {
		// Used as a bare prefix without the delimiter.
		return EEntryType.ROLE_ASSIGNMENTS.toString();
	}

	public static String createProjectRoleKey(String roleId) {
		// For example, roleId "Reviewer" gives "PROJECT_ROLE#Reviewer". The roleId is appended
		// unescaped.
		return EEntryType.PROJECT_ROLE + KEY_DELIMITER + roleId;
	}

	public static String createGlobalRoleKey(String roleId) {
		return EEntryType.GLOBAL_ROLE + KEY_DELIMITER + roleId;
	}

}
