/*
 * Reads the "input-directory" step parameter and a read-only server option index, and builds a
 * multi-version file system connection from them plus the base parameters. The change retriever
 * and content updater shown above each hold one such connector and obtain their connections
 * through createConnection.
 */
package com.melnevo.index.repository.filesystem.multiversion;

import java.io.File;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.index.repository.filesystem.multiversion.MultiVersionFileSystemRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Repository connector for the basic file system connection.
 */
public class MultiVersionFileSystemRepositoryConnector extends RepositoryConnectorBase {

	/** The input directory. */
	@StepParameter(value = "input-directory")
	private File baseDirectory;

	/** The server option index. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor profiler, ICancelable cancelable)
			throws RepositoryException {
		// Each call builds a new connection, reading the base parameters and both annotated fields
		// at call time, so they must already be populated.
		return new MultiVersionFileSystemRepositoryConnection(getBaseParameters(), baseDirectory, serverOptionIndex);
	}

}
