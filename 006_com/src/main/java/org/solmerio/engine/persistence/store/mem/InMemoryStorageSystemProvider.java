/*
 * Keeps named in-memory storage systems in a map guarded by the provider's monitor, creating each
 * one on first open and dropping it on removal. For the storage-info and snapshot-backup
 * capabilities it hands back this same provider. Storage info joins each system's usage statistics
 * under a heading. Snapshot backup builds a new instance from every system before dumping each one
 * to the consumer.
 */
package org.solmerio.engine.persistence.store.mem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;

/**
 * Provides access to in-memory storage systems. Each storage system is created
 * on first access and kept until it is removed.
 */
public class InMemoryStorageSystemProvider implements IStorageSystemProvider, IStorageInfoCapability, ISnapshotBackupCapability {

	/** The stored storage systems. */
	private final Map<String, InMemoryStorageSystem> storageSystems = new HashMap<>();

	/** Default implementation. */
	@Override
	public synchronized InMemoryStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		InMemoryStorageSystem storageSystem;
		storageSystem = storageSystems.get(storageSystemName);
		// A missing name gets a new system with a null file, so repeated opens of one name return
		// the same instance until it is removed.
		if (storageSystem == null) {
			// no backing file
			storageSystem = new InMemoryStorageSystem((File) null);
			storageSystems.put(storageSystemName, storageSystem);
		}
		return storageSystem;
	}

	/**
	 * Delete operation is idempotent: if the storage system is not present,
	 * nothing happens.
	 */
	@Override
	public synchronized void removeStorageSystem(String partitionName) {
		// This only unlinks the map entry: a caller holding an earlier instance keeps it, and a
		// later open of the name creates a new empty system.
		storageSystems.remove(partitionName);
	}

	@Override
	public void close() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(
			Class<T> capability) {
		// Each removal-cost request builds a new RemovalCostCapability(true, true); any capability
		// other than the three handled here yields empty.
		if (capability == RemovalCostCapability.class) {
			return Optional.of(
					(T) new RemovalCostCapability(true, true));
		}
		if (capability == IStorageInfoCapability.class) {
			return Optional.of((T) this);
		}
		if (capability == ISnapshotBackupCapability.class) {
			return Optional.of((T) this);
		}
		return Optional.empty();
	}

	@Override
	public synchronized String getStorageInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("In-memory storage system\n===========" + "========\n\n");
		storageSystems.forEach((name, storageSystem) -> {
			builder.append(name + "\n" + "----------------\n");
			builder.append(storageSystem.getUsageStatistics(false));
			builder.append("\n");
		});
		return builder.toString();
	}

	@Override
	public synchronized void createSnapshotBackup(ISnapshotConsumer snapshotConsumer) throws StorageException, IOException {
		// The lock is held throughout, so no system can be opened or removed while snapshots are
		// built and dumped under their original names.
		Map<String, InMemoryStorageSystem> snapshots = new HashMap<>();
		// copy all storage systems before dumping them
		for (Map.Entry<String, InMemoryStorageSystem> entry : storageSystems.entrySet()) {
			snapshots.put(entry.getKey(), new InMemoryStorageSystem(entry.getValue()));
		}
		for (Map.Entry<String, InMemoryStorageSystem> storageSystemEntry : snapshots.entrySet()) {
			storageSystemEntry.getValue().dumpSnapshotBackup(storageSystemEntry.getKey(), snapshotConsumer);
		}
	}
}
