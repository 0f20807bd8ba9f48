package org.solmerio.engine.index.option;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An option whose validation needs access to the storage (e.g. to check references to other
 * data).
 */
public interface IOptionWithStorageAwareValidation extends IOption {

	/** Returns an error message if the values of the option are invalid, or null if they are valid. */
	@Override
	String validate(IStorageInfo storageInfo) throws StorageException;
}
