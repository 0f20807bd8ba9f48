/*
 * Collects numeric metrics for health reporting, grouped under a name prefix set on each enum
 * constant. WORKERS, USERS and PROJECTS read global indexes through the storage system of the
 * given service info. VERSION reads only the current software version. Each constant returns a
 * list of metric names paired with double values.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.migration.EMelnevoVersion;

import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.engine.service.user.UserLastActivityService;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Reports multiple relevant system metrics for health checks.
 */
public enum ESystemHealthMetric {
	/**
	 * Reports the total worker count and the average load per worker, summed over all cluster
	 * statuses.
	 */
	WORKERS("workers") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) throws StorageException {
			List<WorkerClusterStatus> statuses = info.getGlobalStorageSystem()
					.openGlobalIndex(WorkerIndex.class, null).getWorkerClusterStatusAccess().listAll();

			// Counts and loads are added up across every cluster status before the average is
			// taken.
			int workerCount = 0;
			double utilizationSum = 0;
			for (WorkerClusterStatus status : statuses) {
				workerCount += status.getWorkerCount();
				utilizationSum += status.getWorkerLoad();
			}

			PairList<String, Double> metrics = PairList.from("count", (double) workerCount);
			// Dividing by at least 1 avoids a division by zero when no workers are present, and
			// the load then reports 0. For example, statuses with counts 3 and 1 and loads 2 and 1
			// give a load of 3 / 4 = 0.75.
			metrics.add("load", utilizationSum / Math.max(1, workerCount));
			return metrics;
		}
	},

	USERS("users") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) throws StorageException {
			int licensedUsers = 0;
			// Without a license, the licensed count stays 0 rather than failing.
			if (LicenseManager.getInstance().getLicense() != null) {
				licensedUsers = LicenseManager.getInstance().getLicense().getNumUsers();
			}

			PairList<String, Double> metrics = PairList.from("licensed", (double) licensedUsers);
			metrics.add("enabled", (double) info.getGlobalStorageSystem()
					.openGlobalIndex(UserIndex.class, null).getEnabledUserCount());

			// The timestamps are read once and reused for all three activity windows.
			List<Long> lastActivityTimestamps = info.getGlobalStorageSystem()
					.openGlobalIndex(UserLastActivityIndex.class, null).getAllEntries().extractSecondList();
			// The windows are 1, 30 and 365 days, converted to milliseconds before the active-user
			// count is taken.
			metrics.add("active.last-day", (double) UserLastActivityService
					.calculateActiveUsers(DateUtils.daysToMilliseconds(1), lastActivityTimestamps));
			metrics.add("active.last-month", (double) UserLastActivityService
					.calculateActiveUsers(DateUtils.daysToMilliseconds(30), lastActivityTimestamps));
			metrics.add("active.last-year", (double) UserLastActivityService
					.calculateActiveUsers(DateUtils.daysToMilliseconds(365), lastActivityTimestamps));

			return metrics;
		}
	},

	PROJECTS("projects") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) throws StorageException {
			int projectCount = info.getGlobalStorageSystem()
					.openGlobalIndex(ProjectIndex.class, null).getAllEntries().size();
			return PairList.from("count", (double) projectCount);
		}
	},

	VERSION("version") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) {
			// This constant reports a single value with an empty metric name under the version
			// prefix.
			return PairList.from("", (double) EMelnevoVersion.CURRENT_VERSION.toMetric());
		}
	};

	/**
	 * Fixed per constant and returned unchanged by getNamePrefix.
	 */
	private final String namePrefix;

	private ESystemHealthMetric(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/** Returns the prefix for the metrics reported by this type. */
	public String getNamePrefix() {
		return namePrefix;
	}

	/** Reports the relevant metrics as name-value pair. */
	public abstract PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) throws StorageException;
}
