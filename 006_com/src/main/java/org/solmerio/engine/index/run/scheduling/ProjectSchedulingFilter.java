package org.solmerio.engine.index.run.scheduling;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * This class is used to filter all incoming jobs for scheduling,
 * for example to avoid scheduling trigger for paused projects.
 */
@ExportToJavaScript
public class ProjectSchedulingFilter implements Serializable {

	/** Defines scheduling modes of worker. */
	@ExportToJavaScript
	public enum ESchedulingMode {

		/** All jobs can be scheduled */
		ALL("all jobs"),

		/** Only jobs of the maintenance project can be scheduled */
		MAINTENANCE_ONLY("maintenance jobs only"),

		/** No job can be scheduled */
		PAUSED("no jobs");

		/** Readable name for UI */
		@JsonProperty("readableName")
		private final String readableName;

		/** Constructor */
		ESchedulingMode(String readableName) {
			// Serialized to JSON as "readableName" for display.
			this.readableName = readableName;
		}
	}

	/** {@link #serialVersionUID} */
	private static final long serialVersionUID = 1L;

	/** The current scheduling mode */
	@JsonProperty("schedulingMode")
	@ExportAsType("string")
	private ESchedulingMode schedulingMode = ESchedulingMode.ALL;

	/** Names of projects for which the jobs should not be scheduled */
	@JsonProperty("pausedProjects")
	private final Set<String> pausedProjects = new HashSet<String>();

	/** Sets the given scheduling mode */
	public void setSchedulingMode(ESchedulingMode schedulingMode) {
		this.schedulingMode = schedulingMode;
	}

	/** Pauses the given project */
	public void pauseProject(String projectId) {
		// Backed by a set, so pausing twice has no extra effect and resuming a project that is not
		// paused does nothing.
		this.pausedProjects.add(projectId);
	}

	/** Resumes the given project */
	public void resumeProject(String projectId) {
		this.pausedProjects.remove(projectId);
	}

	/** Checks if the given project is paused */
	public boolean isProjectPaused(String projectId) {
		return this.pausedProjects.contains(projectId);
	}

	/** Checks if a scheduling is possible for the given project */
	public boolean isSchedulable(String projectId) {
		// In ALL mode the pause list applies. In MAINTENANCE_ONLY mode it is ignored, so the
		// maintenance project stays schedulable even if it is paused, and every other project is
		// blocked. PAUSED and any other mode block everything.
		switch (schedulingMode) {
		case ALL:
			return !pausedProjects.contains(projectId);
		case MAINTENANCE_ONLY:
			return SchedulingConstants.isMaintenance(projectId);
		default:
			return false;
		}
	}

	/**
	 * Auxiliary method that resumes a project. If the passed project is not paused, nothing is done.
	 * 
	 * @param projectName
	 *            name of the project to resume
	 * @param globalStorageSystem
	 *            the global storage system
	 */
	public static void resumeProjectIfPaused(String projectName, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The filter is read and written back even when the project is not paused.
		modifyProjectSchedulingFilter(globalStorageSystem, (ProjectSchedulingFilter projectSchedulingFilter) -> {
			if (projectSchedulingFilter.isProjectPaused(projectName)) {
				projectSchedulingFilter.resumeProject(projectName);
			}
		});
	}

	/**
	 * Auxiliary method that applies given projectSchedulingFilterConsumer consumer to the
	 * projectSchedulingFilter object in {@link WorkerIndex}
	 * 
	 * @param globalStorageSystem
	 *            the global storage system
	 * @param projectSchedulingFilterConsumer
	 *            the consumer for projectSchedulingFilter
	 */
	public static void modifyProjectSchedulingFilter(SchemaAwareStorageSystem globalStorageSystem,
			Consumer<ProjectSchedulingFilter> projectSchedulingFilterConsumer) throws StorageException {
		// get access to projectSchedulingFilter
		WorkerIndex workerIndex = globalStorageSystem.openGlobalIndex(WorkerIndex.class, null);
		// The consumer mutates this object in place. Its changes are persisted only by the set
		// call after it.
		ProjectSchedulingFilter schedulingFilter = workerIndex.getSchedulingFilterAccess().get();

		// apply consumer to projectSchedulingFilter
		projectSchedulingFilterConsumer.accept(schedulingFilter);

		// write the modified projectSchedulingFilter
		workerIndex.getSchedulingFilterAccess().set(schedulingFilter);
	}
}
