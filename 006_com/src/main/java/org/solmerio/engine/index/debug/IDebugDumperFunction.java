package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/** A function that dumps data from the {@link StorageLayer} into the given writer. */
@FunctionalInterface
public interface IDebugDumperFunction {

	/**
	 * Dumps data from the {@link StorageLayer} into the given writer. The
	 * project name may be null.
	 */
	void dump(StorageLayer storageLayer, String projectName, PrintWriter writer)
			throws StorageException, IOException;

}
