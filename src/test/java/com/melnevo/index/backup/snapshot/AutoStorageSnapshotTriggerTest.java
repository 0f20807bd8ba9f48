/*
 * Runs the automatic storage snapshot trigger against a temporary folder and checks how many
 * snapshots it retains. Old files are created with modification times one day apart. An option
 * with a "%t" location, a daily schedule and a keep count of two is registered as a server option.
 * The trigger is then created by class name, initialized with a job descriptor that names that
 * option, and executed once.
 */
package com.melnevo.index.backup.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the scheduled trigger that writes storage snapshots and removes old ones. */
class AutoStorageSnapshotTriggerTest {

	/**
	 * The trigger writes a new snapshot where its option says and keeps only the configured number of snapshots of
	 * that location, newest first; other files in the folder stay.
	 */
	@Test
	void writesSnapshotAndKeepsNewestOnes(@TempDir Path temp) throws Exception {
		// Three of these files fit the location pattern "snap-%t.zip" and one does not; the one
		// that does not fit must survive the cleanup.
		List<String> old = List.of("snap-20200101-000000.zip", "snap-20200102-000000.zip", "snap-20200103-000000.zip",
				"other-20200101-000000.zip");
		for (int i = 0; i < old.size(); i++) {
			File file = Files.createFile(temp.resolve(old.get(i))).toFile();
			// Each file is 86,400,000 ms (one day) newer than the one before, so in list order
			// "snap-20200103-000000.zip" is the newest old snapshot.
			file.setLastModified(1_000_000_000_000L + i * 86_400_000L);
		}
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		AutoStorageSnapshotOption option = new AutoStorageSnapshotOption();
		option.storageLocation = temp.resolve("snap-%t.zip").toString();
		option.updateSchedule = "0 0 * * *";
		// Keeping two leaves the new snapshot and the newest old one. Four old files plus one new
		// file, minus the two removed snap files, gives the three files asserted below.
		option.backupsToKeep = 2;
		ServerOptionRegistry.getInstance().putOption("server", AutoStorageSnapshotOption.OPTION_NAME, null, option,
				storageLayer.openGlobalIndex(ServerOptionIndex.class));

		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(AutoStorageSnapshotTrigger.class.getName());
		trigger.init(new JobDescriptor(null, AutoStorageSnapshotTrigger.class, null,
				AutoStorageSnapshotOption.OPTION_NAME, "test"), storageLayer, new NoOpLogger(), null, null, null,
				new InstanceConfiguration(), null);
		trigger.execute();

		Set<String> files = Arrays.stream(temp.toFile().list()).collect(Collectors.toSet());
		// Each assert message lists the folder content, so a failure shows which files were kept.
		assertEquals(3, files.size(), files.toString());
		assertTrue(files.containsAll(Set.of("snap-20200103-000000.zip", "other-20200101-000000.zip")), files.toString());
		assertFalse(files.contains("snap-20200102-000000.zip"), files.toString());
	}
}
