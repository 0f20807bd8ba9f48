/*
 * Defines the health checks as enum constants that each implement performCheck and return a status
 * paired with a message. DISK reads the directories to watch from MonitoringDataUploadTrigger and
 * compares the usable space of their file stores with fixed thresholds. LICENSE compares the
 * current date with the validity window of the license held by LicenseManager. The shared error,
 * warn and ok helpers build the result pairs as CRITICAL, WARNING and OK.
 */
package com.melnevo.service.system.health;

import com.melnevo.index.monitoring.MonitoringDataUploadTrigger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Performs several categories of system health checks.
 */
public enum ESystemHealthCheck {

	/** Checks the disk usage. */
	DISK {

		@Override
		public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo info) throws StorageException {
			try {
				// Only the Path side of each pair is scanned; the String side is not used here.
				PairList<String, Path> pathsToCheck = MonitoringDataUploadTrigger.getPathsToCheck(info.getStorageLayer());
				// Thresholds are whole gigabytes and are turned into bytes in limitExceeded.
				final long criticalDiskLevelGigabytes = 1;
				final long warningDiskLevelGigabytes = 2;

				// Every path is tried against the critical level before any path is tried against
				// the warning level, so a critical result outranks a warning. With path A at 1.5
				// GB free and path B at 0.5 GB free, the result is CRITICAL for B, not WARNING for
				// A.
				for (Path path : pathsToCheck.extractSecondList()) {
					if (limitExceeded(criticalDiskLevelGigabytes, path)) {
						return error(createDiskSpaceLowMessage(criticalDiskLevelGigabytes, path));
					}
				}

				for (Path path : pathsToCheck.extractSecondList()) {
					if (limitExceeded(warningDiskLevelGigabytes, path)) {
						return warn(createDiskSpaceLowMessage(warningDiskLevelGigabytes, path));
					}
				}

				// Paths that do not exist count as fine, because limitExceeded returns false for
				// them.
				return ok("Disk space is ok");
			} catch (IOException e) {
				// Filesystem failures are rethrown as the StorageException declared by
				// performCheck.
				throw new StorageException(e);
			}
		}

		private String createDiskSpaceLowMessage(long diskLevelGigabytes, Path path) {
			return "Disk space for directory " + path + " is below " + diskLevelGigabytes + " GB";
		}

		/**
		 * Returns whether the path exists and the usable space of its file store is
		 * below the given threshold.
		 */
		private boolean limitExceeded(long diskLevelGigabytes, Path path) throws IOException {
			// The long parameter keeps the product in long arithmetic. For example, 2 * 1024 *
			// 1024 * 1024 gives 2147483648 bytes, which is above the int range.
			return Files.exists(path) && Files.exists(path.toRealPath())
					&& Files.getFileStore(path.toRealPath()).getUsableSpace() < diskLevelGigabytes * 1024
							* 1024 * 1024;
		}
	},

	/** Checks if the Melnevo license is valid or almost expired. */
	LICENSE {

		@Override
		public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo info) {
			// The checks run in order: missing license, not yet valid, expired, then close to
			// expiry. Each one returns at its first match.
			License license = LicenseManager.getInstance().getLicense();
			if (license == null) {
				return error("No valid license found!");
			}

			Date now = DateUtils.getNow();
			if (now.before(license.getValidFrom())) {
				return error("License not yet valid!");
			}
			if (license.getValidTo().before(now)) {
				return error("License expired!");
			}

			// This point is reached only when now lies inside the validity window.
			long daysLeft = DateUtils.diffDays(now, license.getValidTo());
			int daysLeftThreshold = 30;
			// For example, 29 days left gives a warning, while exactly 30 days left gives OK.
			if (daysLeft < daysLeftThreshold) {
				return warn("License will expire in less than " + daysLeft + " days");
			}

			return ok("Valid license found with " + daysLeft + " days left");
		}
	};

	/**
	 * Performs the check on the given {@link ISolmeRioServiceInfo}.
	 * 
	 * @return a pair consisting of the result status as well as an explanatory
	 *         message.
	 */
	public abstract Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo info)
			throws StorageException;

	/**
	 * The helper names map to statuses as error to CRITICAL, warn to WARNING and ok to OK.
	 */
	private static Pair<EHealthCheckStatus, String> error(String message) {
		return new Pair<>(EHealthCheckStatus.CRITICAL, message);
	}

	private static Pair<EHealthCheckStatus, String> warn(String message) {
		return new Pair<>(EHealthCheckStatus.WARNING, message);
	}

	private static Pair<EHealthCheckStatus, String> ok(String message) {
		return new Pair<>(EHealthCheckStatus.OK, message);
	}
}
