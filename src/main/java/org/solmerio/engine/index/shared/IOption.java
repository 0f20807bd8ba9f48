package org.solmerio.engine.index.shared;

import java.io.Serializable;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An option (a stored setting, e.g. of the server or a user) whose values are checked before it is stored. Options
 * validate themselves: the more specific validation methods by default delegate to the less specific ones.
 */
public interface IOption extends Serializable {

	/** Returns an error message if the values of the option are invalid, or {@code null} if they are valid. */
	default String validate() {
		return null;
	}

	/** Like {@link #validate()}, with access to the storage (e.g. to check references to other data). */
	default String validate(IStorageInfo storageInfo) throws StorageException {
		return validate();
	}

	/** Like {@link #validate(IStorageInfo)}, with access to the configuration of the instance. */
	default String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		return validate(storageInfo);
	}
}
