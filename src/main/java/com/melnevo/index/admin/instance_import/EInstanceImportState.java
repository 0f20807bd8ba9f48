package com.melnevo.index.admin.instance_import;

/**
 * The states of an instance import, in the order in which they are passed.
 */
public enum EInstanceImportState {

	/** No credentials for the source instance are configured. */
	UNCONFIGURED,

	/** Credentials for the source instance are present. */
	CREDENTIALS_PRESENT,

	/** The import of the global data is scheduled. */
	GLOBAL_IMPORT_SCHEDULED,

	/** The import of the global data is running. */
	GLOBAL_IMPORT_STARTED,

	/** The import of the global data is finished. */
	GLOBAL_IMPORT_FINISHED,

	/** The import of the project data is scheduled. */
	PROJECT_IMPORT_SCHEDULED,

	/** The import of the project data is running. */
	PROJECT_IMPORT_STARTED,

	/** The import of the project data is finished. */
	PROJECT_IMPORT_FINISHED
}
