package com.melnevo.core.migration.store;

import com.melnevo.core.migration.MigrationException;

import java.io.IOException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * Base class for storage migrators that change values stored with Java serialization: each value is parsed into a
 * {@link SerializedEntityPool}, changed by {@link #migrate(SerializedEntityPool)} and written back. Subclasses name
 * their storage version by overriding {@link #getVersion()}.
 */
public abstract class SerializedValueMigratorBase extends BranchBasedStoreBatchMigratorBase {

	/** Constructor. */
	protected SerializedValueMigratorBase(boolean compressingStores) {
		super(null, compressingStores);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] migrateValue(byte[] originalKey, byte[] resolvedValue) throws StorageException {
		try {
			SerializedEntityPool entityPool = SerializedEntityParser.parse(resolvedValue);
			migrate(entityPool);
			return SerializedEntitySerializer.serializeToBytes(entityPool.getRootEntities());
		} catch (IOException | MigrationException e) {
			throw new StorageException("Could not migrate serialized value: " + e.getMessage(), e);
		}
	}

	/** Changes the serialized entities of one value in place. */
	protected abstract void migrate(SerializedEntityPool entityPool)
			throws StorageException, IOException, MigrationException;

	/** Sets the serialVersionUID of the given class, if the value contains instances of it. */
	protected static void setSerialVersionUID(String className, long serialVersionUID,
			SerializedEntityPool entityPool) {
		SerializedClass serializedClass = entityPool.findClass(className);
		if (serializedClass != null) {
			serializedClass.setSerialVersionUID(serialVersionUID);
		}
	}
}
