package org.solmerio.engine.index.run.scheduling;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Brings the scheduler's set of projects in line with the project index: projects that exist (and
 * the maintenance pseudo-project) get scheduling data, removed projects lose theirs.
 */
public class ProjectDiscoveryHelper {

	/** Name of the lock that serializes project discovery between processes. */
	private static final String DISCOVERY_LOCK_NAME = "project-discovery";

	/** The index of all projects. */
	private final ProjectIndex projectIndex;

	/** The scheduler's data. */
	private final SchedulingData schedulingData;

	/** Provides the discovery lock. */
	private final ILockProvider lockProvider;

	/** Constructor. */
	public ProjectDiscoveryHelper(ProjectIndex projectIndex, SchedulingData schedulingData,
			ILockProvider lockProvider) {
		this.projectIndex = projectIndex;
		this.schedulingData = schedulingData;
		this.lockProvider = lockProvider;
	}

	/** Synchronizes the scheduler's projects with the project index. */
	public void runProjectDiscovery() throws StorageException, TriggerCompilationException {
		Lock lock = lockProvider.obtainLock(DISCOVERY_LOCK_NAME);
		lock.lock();
		try {
			Set<String> expectedProjects = new HashSet<>();
			expectedProjects.add(SchedulingConstants.MAINTENANCE_PROJECT_NAME);
			for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
				expectedProjects.add(projectInfo.getId());
			}
			schedulingData.synchronizeProjects(expectedProjects);
		} finally {
			lock.unlock();
		}
	}
}
