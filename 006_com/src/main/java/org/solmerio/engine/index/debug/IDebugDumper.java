package org.solmerio.engine.index.debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;

/** Interface for debug dumpers. */
public interface IDebugDumper extends IDebugDumperFunction {

	/** A descriptive unique name. */
	String getName();

	/**
	 * Whether this is project specific. In this case, the according project
	 * will be passed as argument to {@link #dump(StorageLayer, String, java.io.PrintWriter)}.
	 * The output will also be prefixed by the project name.
	 */
	boolean isProjectSpecific();

	/** Creates a new {@link IDebugDumper} instance. */
	public static IDebugDumper create(String name, boolean projectSpecific, IDebugDumperFunction function) {
		// Binds the given function to a fixed name and project flag, which are captured when
		// create is called.
		return new IDebugDumper() {

			@Override
			public void dump(StorageLayer storageLayer, String projectName, PrintWriter writer)
					throws StorageException, IOException {
				// Delegates unchanged, so exceptions from the function reach the caller.
				function.dump(storageLayer, projectName, writer);
			}

			@Override
			public boolean isProjectSpecific() {
				return projectSpecific;
			}

			@Override
			public String getName() {
				return name;
			}

		};
	}
}
