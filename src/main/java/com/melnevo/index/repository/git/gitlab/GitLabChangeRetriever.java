package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** The change retriever of GitLab repositories: retrieves the commits of a GitLab repository through a {@link GitLabRepositoryConnector}. */
public class GitLabChangeRetriever extends RepositoryChangeRetrieverBase {

	/** Repository connector. */
	@StepParameterObject
	private final GitLabRepositoryConnector connector = new GitLabRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}
}
