/*
 * Builds connections to a directory whose subfolders are versions. It uses the required base
 * directory plus the identifier, code and branch pattern support, date or revision bounds and
 * branching flag held by the base class.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Connector for multi version file system repositories.
 */
public class MultiVersionFileSystemRepositoryConnector extends
		RepositoryConnectorBase {

	/** The base directory. */
	@ASolmeRioFieldParameter(parameter = "input", attribute = "dir", optional = false, description = "The base directory")
	public File baseDirectory;

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger)
			throws RepositoryException {
		// Each call builds a new connection from the current field values, so all parameters must
		// be set before this runs.
		return new MultiVersionFileSystemRepositoryConnection(
				connectionIdentifier, baseDirectory, codePatternSupport,
				startDateOrRevision, endDateOrRevision, branchingEnabled,
				branchPatternSupport);
	}
}
