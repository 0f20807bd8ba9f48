package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Git repository connector for a GitHub repository: clones it with a fresh installation token of the Melnevo GitHub
 * App.
 */
public class GitHubRepositoryConnector extends GitRepositoryConnector {

	/** The helper for the repository's installation. */
	@ASolmeRioParameterObject
	public GitHubClientHelper clientHelper = new GitHubClientHelper();

	/** The index of the installation access tokens. */
	@ASolmeRioFieldParameter(parameter = AccessTokenIndex.INDEX_NAME, attribute = "r-global")
	public AccessTokenIndex accessTokenIndex;

	/** {@inheritDoc} */
	@Override
	public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		try {
			// Git authenticates with the fixed user name "x-access-token" and the installation token as password.
			return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
					testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
					clientHelper.getRepositoryUrl(serverOptionIndex, accessTokenIndex, RepositoryException::new),
					"x-access-token",
					clientHelper.getInstallationToken(serverOptionIndex, accessTokenIndex, RepositoryException::new),
					getWorkingDirectory(), projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth,
					getPrivateKeyOption(), logger);
		} catch (ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
