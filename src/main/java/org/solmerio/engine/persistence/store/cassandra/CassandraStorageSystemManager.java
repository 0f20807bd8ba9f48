package org.solmerio.engine.persistence.store.cassandra;

import java.util.Optional;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.service.config.CassandraConfiguration.EConsistencyLevel;
import org.solmerio.engine.service.config.CassandraConfiguration.ETimestampGenerator;

/**
 * Storage system provider for a Cassandra database. This build contains no Cassandra client library, so the
 * provider cannot connect: creating it fails with a {@link StorageException} that names the database types this
 * build supports.
 */
public class CassandraStorageSystemManager implements IStorageSystemProvider {

	/** Message of the failure to create the provider. */
	private static final String NO_CLIENT_MESSAGE = "Cannot connect to Cassandra at %s (keyspace %s): "
			+ "this build contains no Cassandra client library. Use database.type=memory, leveldb or rocksdb.";

	/**
	 * Constructor.
	 *
	 * @throws StorageException
	 *             always, as this build cannot connect to Cassandra.
	 */
	public CassandraStorageSystemManager(String host, String keyspace, String username, String password,
			ILockProvider lockProvider, ETimestampGenerator timestampGenerator, int replicationFactor,
			EConsistencyLevel readConsistency, EConsistencyLevel writeConsistency) throws StorageException {
		throw new StorageException(String.format(NO_CLIENT_MESSAGE, host, keyspace));
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String name) throws StorageException {
		throw new StorageException(String.format(NO_CLIENT_MESSAGE, "-", name));
	}

	/** {@inheritDoc} */
	@Override
	public void removeStorageSystem(String name) throws StorageException {
		throw new StorageException(String.format(NO_CLIENT_MESSAGE, "-", name));
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// nothing was opened
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return Optional.empty();
	}
}
