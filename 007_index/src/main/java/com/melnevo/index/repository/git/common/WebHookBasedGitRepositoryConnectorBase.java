/*
 * A Git connector that reads the repository name and path from step parameters or a descriptor and
 * takes the password from external credentials fetched each time a connection is created.
 * createConnection fetches the credentials, keeps them in a field, parses the stored path as a URI
 * and builds a GitRepositoryConnection from them. Subclasses supply the user name through
 * getUsername. getExternalAccountCredentials returns null until createConnection has run at least
 * once.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.core.core.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * A Git repository connector, that uses repository paths and credentials obtained from the external system.
 */
public abstract class WebHookBasedGitRepositoryConnectorBase extends GitRepositoryConnector {

	@StepParameter("repository-name")
	private String repositoryName;

	@StepParameter("repository-path")
	private String repositoryPath;

	/**
	 * Replaced on every createConnection call and read by subclasses through
	 * getExternalAccountCredentials, so it holds the credentials of the most recent connection.
	 */
	private ExternalCredentials externalAccountCredentials;

	/** Default constructor. */
	public WebHookBasedGitRepositoryConnectorBase() {
		// nothing to do
	}

	/**
	 * Stores the info index and server option index in inherited fields, and copies the repository
	 * name and URL from the descriptor into the same fields the step parameters fill.
	 */
	public WebHookBasedGitRepositoryConnectorBase(
			WebHookBasedGitRepositoryConnectorDescriptorBase connectorDescriptor, GitRepositoryInfoIndex infoIndex,
			ServerOptionIndex serverOptionIndex, AccessTokenIndex accessTokenIndex,
			PostponedRollbackIndex postponedRollbackIndex, IBranchingLayer branchPointerIndexBranchingLayer) {
		gitInfoIndex = infoIndex;
		this.serverOptionIndex = serverOptionIndex;

		repositoryName = connectorDescriptor.getRepositoryName();
		repositoryPath = connectorDescriptor.getRepositoryUrl();
	}

	@Override
	public IRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException {
		// Fetched before the path is parsed, so the field is updated even when the URI turns out
		// to be invalid.
		externalAccountCredentials = getExternalCredentials();

		URI repositoryUri;
		try {
			// A path that is not a valid URI, such as one containing a space, raises
			// URISyntaxException, which is rethrown as RepositoryException so callers only handle
			// one checked type.
			repositoryUri = new URI(repositoryPath);
		} catch (URISyntaxException e) {
			throw new RepositoryException(e);
		}

		// The password comes from the external credentials, while the user name comes from the
		// subclass.
		return new GitRepositoryConnection(getBaseParameters(), gitParameters, repositoryUri, getUsername(),
				externalAccountCredentials.password, getPrivateKeyOption(), cancelable);
	}

	/**
	 * Returns the external credentials obtained when the connection was last created.
	 */
	protected ExternalCredentials getExternalAccountCredentials() {
		return externalAccountCredentials;
	}

	/**
	 * Returns the user name to be used for authentication.
	 */
	protected abstract String getUsername();
}
