package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** The content updater of GitLab repositories: stores the contents of a GitLab repository through a {@link GitLabRepositoryConnector}. */
public class GitLabContentUpdater extends RepositoryContentUpdaterBase {

	/** Repository connector. */
	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}
}
