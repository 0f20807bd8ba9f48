package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Reads, creates and updates the tasks of a project. Tasks are stored in the {@link TaskIndex}
 * under their id (as string).
 */
@Path("api/projects/{project}/tasks")
public class TaskService extends ApiBase {

	/** Returns the task with the given id together with its findings. */
	@GET
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	@Operation(summary = "Get task", description = "Returns the task with the given id together with its findings.", tags = "Tasks")
	public TaskWithDetailedFindings getTask(
			@Parameter(description = "ID of the requested task") @PathParam("id") String taskId)
			throws StorageException {
		Task task = openProjectIndex(TaskIndex.class, null).getValue(taskId);
		if (task == null) {
			throw new NotFoundException("Task " + taskId + " does not exist.");
		}
		TrackedFindingsByIdIndex findingsIndex = openProjectIndex(TrackedFindingsByIdIndex.class, null);
		List<TrackedFinding> findings = new ArrayList<>();
		// Findings that no longer exist (e.g. after a re-analysis) are skipped.
		for (TrackedFinding finding : findingsIndex.getValues(task.getFindingIds())) {
			if (finding != null) {
				findings.add(finding);
			}
		}
		return new TaskWithDetailedFindings(task, findings);
	}

	/** Returns the tasks matching the options, ordered by id. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	@Operation(summary = "Get tasks", description = "Returns the tasks with the given statuses, ordered by id.", tags = "Tasks")
	public List<Task> getResolvedTasks(@BeanParam TaskServiceQueryOptions options) throws StorageException {
		List<Task> matching = getMatchingTasks(options);
		int from = Math.min(options.getStart(), matching.size());
		int to = matching.size();
		if (options.getMax() > 0) {
			to = Math.min(to, from + options.getMax());
		}
		return new ArrayList<>(matching.subList(from, to));
	}

	/**
	 * Returns the tasks matching the options like {@link #getResolvedTasks(TaskServiceQueryOptions)},
	 * together with the total number of matching tasks before paging.
	 */
	public TasksWithCount getTasksWithCount(TaskServiceQueryOptions options) throws StorageException {
		return new TasksWithCount(getResolvedTasks(options), getMatchingTasks(options).size());
	}

	/** Returns all tasks with one of the statuses of the options, ordered by id. */
	private List<Task> getMatchingTasks(TaskServiceQueryOptions options) throws StorageException {
		List<Task> tasks = new ArrayList<>();
		for (Task task : openProjectIndex(TaskIndex.class, null).getAllTasks()) {
			if (options.getStatuses().isEmpty() || options.getStatuses().contains(task.getStatus())) {
				tasks.add(task);
			}
		}
		tasks.sort(Comparator.comparingInt(Task::getId));
		return tasks;
	}

	/** Creates a new task with the next free id (the id given in the task is ignored) and returns it. */
	@POST
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(summary = "Create task", description = "Creates a new task with the next free id.", tags = "Tasks")
	public Task postTask(@RequestBody Task task) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		// Creating ids is synchronized so that two concurrent posts never get the same id.
		synchronized (TaskService.class) {
			int nextId = 1;
			for (Task existing : taskIndex.getAllTasks()) {
				nextId = Math.max(nextId, existing.getId() + 1);
			}
			Task created = new Task(nextId, task.getStatus(), task.getFindingIds());
			taskIndex.setValue(String.valueOf(nextId), created);
			return created;
		}
	}

	/**
	 * Creates or updates the task with the given id. If the findings are to be kept and the task
	 * exists, its stored findings are kept and those of the given task are ignored.
	 */
	@PUT
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	@Operation(summary = "Update task", description = "Creates or updates the task with the given id.", tags = "Tasks")
	public void putTask(@Parameter(description = "ID of the task to create/update") @PathParam("id") int taskId,
			@QueryParam("keep-findings") boolean shouldKeepFindings, @RequestBody Task task) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		String key = String.valueOf(taskId);
		List<String> findingIds = task.getFindingIds();
		Task existing = taskIndex.getValue(key);
		if (shouldKeepFindings && existing != null) {
			findingIds = existing.getFindingIds();
		}
		taskIndex.setValue(key, new Task(taskId, task.getStatus(), findingIds));
	}

	/** A task together with its (still existing) findings. */
	public static class TaskWithDetailedFindings {

		/** The task. */
		@JsonProperty("task")
		private final Task task;

		/** The findings of the task. */
		@JsonProperty("findings")
		private final List<TrackedFinding> findings;

		/** Constructor. */
		public TaskWithDetailedFindings(Task task, List<TrackedFinding> findings) {
			this.task = task;
			this.findings = findings;
		}
	}

	/** A page of tasks together with the total number of matching tasks. */
	public static class TasksWithCount {

		/** The tasks of the page. */
		@JsonProperty("tasks")
		private final List<Task> tasks;

		/** The total number of matching tasks. */
		@JsonProperty("totalCount")
		private final int totalCount;

		/** Constructor. */
		public TasksWithCount(List<Task> tasks, int totalCount) {
			this.tasks = tasks;
			this.totalCount = totalCount;
		}
	}
}
