package org.solmerio.engine.persistence.store.capability;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Capability of writing a consistent snapshot of all stores of all storage systems.
 */
public interface ISnapshotBackupCapability extends IStorageSystemCapability {

	/** Passes the contents of all stores, one store after the other, to the consumer. */
	void createSnapshotBackup(ISnapshotConsumer snapshotConsumer) throws StorageException, IOException;

	/** Receives the data of a snapshot backup. */
	interface ISnapshotConsumer {

		/** Called before the entries of a store are passed. */
		void startStore(String partitionName, String storeName) throws IOException;

		/** Called for each entry of the current store. */
		void writeKeyValue(byte[] key, byte[] value) throws IOException;

		/** Called after all entries of the current store were passed. */
		void endStore() throws IOException;
	}
}
