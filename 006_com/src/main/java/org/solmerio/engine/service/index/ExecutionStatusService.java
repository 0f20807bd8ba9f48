/*
 * Answers system-status requests whose target names what to report: "workers" returns per-process
 * worker groups built from the stored cluster statuses, and "queue" returns every queued job
 * across all projects. The caller must have system-status view permission before any index is
 * read. The nested wrapper classes copy the cluster and thread status data into fields with fixed
 * JSON names, and that copy is what gets serialized.
 */
package org.solmerio.engine.service.index;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that lists the status of different aspects of the index infrastructure.
 */
@ASolmeRioService(id = "execution-status/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service that lists the status of different aspects of the index infrastructure.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "depends on main parameter", description = "The parameter given after the slash "
		+ "must be one of 'workers' (returns List<WorkerStatus> with worker status info), 'scheduler' (returns SchedulerStatusSummary), "
		+ "or 'queue' (returns List<JobDescriptor> with jobs currently in queue).")
public class ExecutionStatusService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Runs before the worker index is opened or any target is looked at, so an unauthorized
		// caller gets no data and causes no reads.
		getPermissions().checkViewSystemStatus();

		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);

		// A switch on a null String throws a NullPointerException, so a request with no target is
		// switched on as an empty string and falls through to the not-found error.
		String target = StringUtils.emptyIfNull(query.getTarget());
		switch (target) {
		case "workers":
			return serializeObjectToHttp(getWorkerStatus(workerIndex), query);
		case "queue":
			// The worker index opened above is not used on this path; job data comes from each
			// project's own storage.
			return serializeObjectToHttp(extractJobQueue(getServiceInfo()), query);
		default:
			// Any target other than the two handled names ends here, including an empty one.
			throw new ServiceNotFoundException("No result for target " + target + " known.");
		}
	}

	/** Extracts all jobs registered in the job queues of all projects. */
	public static List<JobDescriptor> extractJobQueue(ISolmeRioServiceInfo serviceInfo) throws StorageException {
		List<JobDescriptor> jobQueue = new ArrayList<JobDescriptor>();
		// Walks every project in the project index, not only those visible to the caller; the
		// permission check in process is the only gate.
		List<ProjectInfo> allProjects = IndexUtils.openProjectIndex(serviceInfo.getStorageLayer()).getAllEntries()
				.extractSecondList();
		for (ProjectInfo project : allProjects) {
			// Null entries and projects being deleted or reanalyzed are skipped, so no storage
			// system is opened for them.
			if (project != null && !project.isDeletingOrReanalyzing()) {
				// The try is per project: a storage failure in one project is logged and that
				// project's jobs are left out, while the remaining projects are still collected.
				try {
					ProjectAnalysisProgressIndex projectProgressIndex = serviceInfo
							.getStorageLayer().openProjectStorageSystem(project.getId())
							.openProjectIndex(ProjectAnalysisProgressIndex.class, null);
					// The set's name is the simple class name of JobQueue, which is how this
					// reader finds the queue contents for the project.
					DurableSet<ScheduledJob> jobs = projectProgressIndex
							.createLocalDurableSet(JobQueue.class.getSimpleName());
					// Only the inner job of each scheduled entry is kept, so the result holds job
					// descriptors without their scheduling wrapper.
					jobs.stream().map(ScheduledJob::getJob).forEach(jobQueue::add);
				} catch (StorageException e) {
					serviceInfo.getLogger().error(e);
				}
			}
		}
		return jobQueue;
	}

	/** Returns the status for all worker based on {@link WorkerClusterStatus} objects */
	private static List<WorkerGroupStatus> getWorkerStatus(WorkerIndex workerIndex) throws StorageException {
		List<WorkerGroupStatus> result = new ArrayList<WorkerGroupStatus>();
		for (WorkerClusterStatus clusterStatus : workerIndex.getWorkerClusterStatusAccess().listAll()) {
			result.add(new WorkerGroupStatus(clusterStatus));
		}
		// Sorting by process id gives a stable output order whatever order listAll returns the
		// statuses in.
		result.sort(Comparator.comparing(WorkerGroupStatus::getProcessId));
		return result;
	}

	/** Wrapper for the {@link WorkerClusterStatus} datatype */
	@ExportToJavaScript
	private static class WorkerGroupStatus {

		/**
		 * The JSON keys are fixed by these annotations, so renaming a field leaves the serialized
		 * output unchanged.
		 */
		@JsonProperty("processId")
		private final String processId;

		@JsonProperty("workers")
		private final List<WorkerStatus> workers = new ArrayList<WorkerStatus>();

		@JsonProperty("utilization")
		private final double utilization;

		@JsonProperty("jobQueueSize")
		private final int jobQueueSize;

		/** Constructor */
		public WorkerGroupStatus(WorkerClusterStatus clusterStatus) {
			this.processId = clusterStatus.getProcessId();
			// Math.max keeps the divisor at least 1: with a worker count of 0, the load is divided
			// by 1 and the raw load becomes the utilization instead of a division by zero.
			this.utilization = clusterStatus.getWorkerLoad() / Math.max(1, clusterStatus.getWorkerCount());
			this.jobQueueSize = clusterStatus.getJobQueueSize();

			// Each thread status becomes one WorkerStatus, in the order the cluster status returns
			// them.
			for (WorkerClusterStatus.WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
				workers.add(new WorkerStatus(threadStatus));
			}
		}

		/** Returns the id of the process this group is associated with */
		private String getProcessId() {
			// Used only as the sort key in getWorkerStatus.
			return processId;
		}
	}

	/** Wrapper for the {@link WorkerClusterStatus.WorkerThreadStatus} datatype */
	@ExportToJavaScript
	private static class WorkerStatus {

		@JsonProperty("jobRuntime")
		private final long jobRuntime;

		/**
		 * Marked nullable, so clients must handle a missing project name, task name or commit.
		 */
		@JsonProperty("projectName")
		@Nullable
		private final String projectName;

		@JsonProperty("taskName")
		@Nullable
		private final String taskName;

		@JsonProperty("commit")
		@Nullable
		private final CommitDescriptor commit;

		/** Constructor */
		public WorkerStatus(WorkerClusterStatus.WorkerThreadStatus threadStatus) {
			// Runtime is worked out when the response is built: a job started 1500 ms before this
			// line reports 1500.
			this.jobRuntime = System.currentTimeMillis() - threadStatus.getStartTimestamp();
			this.projectName = threadStatus.getProjectName();
			this.taskName = threadStatus.getTaskName();
			this.commit = threadStatus.getCommit();
		}
	}

}
