package com.melnevo.index.backup.snapshot;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Tests the validation of the option that schedules storage snapshots. */
class AutoStorageSnapshotOptionTest {

	/** Creates an option that keeps the given number of snapshots with the given schedule. */
	private static AutoStorageSnapshotOption option(int backupsToKeep, String updateSchedule) {
		AutoStorageSnapshotOption option = new AutoStorageSnapshotOption();
		option.backupsToKeep = backupsToKeep;
		option.updateSchedule = updateSchedule;
		return option;
	}

	/**
	 * Without cleanup any option is valid; a negative count is refused, and cleanup needs a schedule and a location
	 * with the timestamp placeholder (which the default location has).
	 */
	@Test
	void cleanupNeedsScheduleAndTimestampedLocation() {
		assertNull(option(0, "").validate());
		assertNotNull(option(-1, "").validate());
		assertTrue(option(3, "").validate().contains("schedule"));
		assertNull(option(3, "0 0 * * *").validate());
		AutoStorageSnapshotOption fixedLocation = option(3, "0 0 * * *");
		fixedLocation.storageLocation = "/backups/snapshot.zip";
		assertTrue(fixedLocation.validate().contains("%t"));
		fixedLocation.storageLocation = "";
		assertNotNull(fixedLocation.validate());
	}
}
