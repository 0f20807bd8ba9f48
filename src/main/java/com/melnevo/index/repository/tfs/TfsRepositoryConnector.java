package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;

import java.net.URI;
import java.util.Collections;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Connector for TFS version control: the account gives the URL of the project collection and the credentials, the
 * path suffix the server path of the repository (e.g. <code>$/Project</code>).
 */
public class TfsRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** The TFS paths with uniform casing of the files. */
	@ASolmeRioFieldParameter(parameter = UniformPathCasingIndex.INDEX_NAME, attribute = "rw-index", optional = false,
			description = "The paths with uniform casing.")
	public UniformPathCasingIndex uniformPathCasingIndex;

	/** The start, end and last scanned revisions and the known branches. */
	@ASolmeRioFieldParameter(parameter = TfsRepositoryInfoIndex.INDEX_NAME, attribute = "rw-index", optional = false,
			description = "The repository information.")
	public TfsRepositoryInfoIndex repositoryInfoIndex;

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(ILogger logger) throws RepositoryException {
		AccountCredentialsOption accountCredentials = getAccountCredentials();
		if (accountCredentials == null) {
			throw new RepositoryException("The TFS connector needs an account.");
		}
		// branches are looked up directly below the base path
		return new TfsRepositoryConnection(connectionIdentifier, defaultBranchName, URI.create(accountCredentials.url),
				pathSuffix, branchPathSuffix, Collections.emptyList(),
				new UsernamePasswordCredentials(accountCredentials.username, accountCredentials.password),
				codePatternSupport, startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport,
				uniformPathCasingIndex, repositoryInfoIndex, logger);
	}
}
