/*
 * Builds a Git connection to a Bitbucket Cloud repository that authenticates with an installation
 * token instead of a user password. createConnection splits the account identifier into four parts
 * and resolves a token from the access token index using parts two to four. It passes part one as
 * the remote URI with the fixed user name x-token-auth, along with the connector settings
 * inherited from GitRepositoryConnector.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URISyntaxException;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.net.UrlUtils;

/**
 * Git repository connector for a Bitbucket Cloud backed project.
 */
public class BitbucketCloudRepositoryConnector extends GitRepositoryConnector {

	/** Repository name to check out */
	@ASolmeRioFieldParameter(parameter = "bitbucket-repository", attribute = "name")
	public String repositoryName;

	/** The index of the installation access tokens. */
	@ASolmeRioFieldParameter(parameter = AccessTokenIndex.INDEX_NAME, attribute = "r-global")
	public AccessTokenIndex accessTokenIndex;

	@Override
	public IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		// The account identifier holds the repository URL and the three values needed for the installation token
		String[] tokens = accountIdentifier.split("#:#");
		// Anything other than exactly four parts is rejected before a token lookup is attempted;
		// an identifier without the separator yields one part and fails here.
		if (tokens.length != 4) {
			throw new RepositoryException("Insufficient information available in the app info [" + accountIdentifier
					+ "] to create a connection with the Bitbucket server.");
		}

		try {
			// The token lookup can fail with a service or storage error; both are wrapped into a
			// RepositoryException by the catch below.
			String accessToken = BitbucketUtils.getInstallationToken(accessTokenIndex, tokens[1], tokens[2], tokens[3]);
			// The token is passed in the password position with the user name x-token-auth, and
			// tokens[0] must parse as a URI or a URISyntaxException is raised.
			return new GitRepositoryConnection(connectionIdentifier, defaultBranchName, codePatternSupport,
					testCodePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
					UrlUtils.convertUriFromUrl(tokens[0]), "x-token-auth", accessToken, getWorkingDirectory(),
					projectId, gitInfoIndex, includeSubModules, subModuleRecursionDepth, getPrivateKeyOption(), gitParameters,
					logger);

		} catch (URISyntaxException | ServiceCallException | StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
