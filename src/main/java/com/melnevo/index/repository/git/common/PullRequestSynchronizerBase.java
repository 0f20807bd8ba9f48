package com.melnevo.index.repository.git.common;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class of the processors that synchronize the open pull (merge) requests of a platform's repository into the
 * merge request index.
 */
public abstract class PullRequestSynchronizerBase extends SolmeRioProcessorBase {

	/** The index of the merge requests. */
	@ASolmeRioFieldParameter(parameter = MergeRequestIndex.INDEX_NAME, attribute = "rw-index", description = "The index of the merge requests.")
	public MergeRequestIndex mergeRequestIndex;

	/** The credentials of the accounts. */
	@ASolmeRioFieldParameter(parameter = ExternalCredentialsIndex.INDEX_NAME, attribute = "r-global", description = "The credentials of the accounts.")
	public ExternalCredentialsIndex externalCredentialsIndex;

	/** Returns the credentials of the account with the given identifier; a missing account is an error. */
	protected ExternalCredentials getExternalCredentials(String accountIdentifier) throws RepositoryException {
		try {
			return AccountBasedRepositoryConnectorBase.getExternalCredentials(accountIdentifier, externalCredentialsIndex)
					.orElseThrow(() -> new RepositoryException("Account doesn't exist: " + accountIdentifier));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}
}
