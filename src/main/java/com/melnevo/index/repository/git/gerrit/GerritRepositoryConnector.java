package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitRepositoryConnector;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/** Git repository connector for a project on a Gerrit server: reads the project's repository below the server URL. */
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/** The Gerrit project, the path of its repository below the server URL. */
	@ASolmeRioFieldParameter(parameter = "gerrit", attribute = "project", description = "The Gerrit project.")
	public String project;

	/** Creates the connection to the repository of the Gerrit project. */
	@Override
	public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		pathSuffix = project;
		return super.createConnection(logger);
	}
}
