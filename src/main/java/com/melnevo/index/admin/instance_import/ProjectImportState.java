package com.melnevo.index.admin.instance_import;

import java.io.Serializable;

/**
 * The import state of a single project of the instance being imported.
 */
public class ProjectImportState implements Serializable {

	/** The serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The states of a project import. */
	public enum EProjectImportState {

		/** The project exists on the source instance and was not selected for import. */
		AVAILABLE,

		/** The project is selected and waits for its import. */
		SCHEDULED_FOR_IMPORT,

		/** The project was imported. */
		IMPORTED_SUCCESSFULLY,

		/** The import of the project failed. */
		IMPORT_FAILED
	}

	/** The name of the project. */
	private final String project;

	/** The import state of the project. */
	private final EProjectImportState state;

	/** A message about the state, e.g. the reason of a failure. May be {@code null}. */
	private final String message;

	/** Constructor for a project that is available for import. */
	public ProjectImportState(String project) {
		this(project, EProjectImportState.AVAILABLE);
	}

	/** Constructor. */
	public ProjectImportState(String project, EProjectImportState state) {
		this(project, state, null);
	}

	/** Constructor. */
	public ProjectImportState(String project, EProjectImportState state, String message) {
		this.project = project;
		this.state = state;
		this.message = message;
	}

	/** Returns the name of the project. */
	public String getProject() {
		return project;
	}

	/** Returns the import state of the project. */
	public EProjectImportState getState() {
		return state;
	}

	/** Returns a message about the state, may be {@code null}. */
	public String getMessage() {
		return message;
	}
}
