package org.solmerio.engine.index.repository.base;

import java.util.Optional;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for repository connectors that access the repository with the credentials of an account, stored by
 * the accounts service ({@link ExternalCredentialsIndex}) under the account identifier.
 */
public abstract class AccountBasedRepositoryConnectorBase extends RepositoryConnectorBase {

	/** The identifier of the account; without one, the repository is accessed without credentials. */
	@ASolmeRioFieldParameter(parameter = "account", attribute = "identifier", description = "The identifier of the"
			+ " account used to access the repository.", optional = true)
	public String accountIdentifier = null;

	/** The server option index holding the account credentials. */
	@ASolmeRioFieldParameter(parameter = "server-options", attribute = "r-global", description = "The server option"
			+ " index.", optional = false)
	public ServerOptionIndex serverOptionIndex;

	/** The index of the external accounts' credentials. */
	@ASolmeRioFieldParameter(parameter = ExternalCredentialsIndex.INDEX_NAME, attribute = "r-global", description = "The"
			+ " credentials of the external accounts.", optional = true)
	public ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Returns the external credentials of the account.
	 *
	 * @throws RepositoryException
	 *             if there is no such account or the credentials can't be read.
	 */
	protected ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			return getExternalCredentials(accountIdentifier, externalCredentialsIndex).orElseThrow(
					() -> new RepositoryException("Account '" + accountIdentifier + "' does not exist."));
		} catch (StorageException e) {
			throw new RepositoryException("Could not read credentials of account '" + accountIdentifier + "'", e);
		}
	}

	/**
	 * Returns the credentials of the account (stored by the accounts service in the {@link ExternalCredentialsIndex}),
	 * or {@code null} if no account is configured.
	 */
	protected AccountCredentialsOption getAccountCredentials() throws RepositoryException {
		if (StringUtils.isEmpty(accountIdentifier)) {
			return null;
		}
		ExternalCredentials externalCredentials = getExternalCredentials();
		AccountCredentialsOption credentials = new AccountCredentialsOption();
		credentials.url = externalCredentials.uri;
		credentials.username = externalCredentials.username;
		credentials.password = externalCredentials.password;
		return credentials;
	}

	/**
	 * Returns the credentials of the account with the given identifier from the server options, or {@code null} if
	 * the identifier is empty.
	 *
	 * @throws RepositoryException
	 *             if there is no such account or the options can't be read.
	 */
	public static AccountCredentialsOption getAccountCredentials(String accountIdentifier,
			ServerOptionIndex serverOptionIndex) throws RepositoryException {
		if (StringUtils.isEmpty(accountIdentifier)) {
			return null;
		}
		AccountCredentialsOption credentials;
		try {
			credentials = ServerOptionRegistry.getInstance().getServerMultiOption(AccountCredentialsOption.OPTION_NAME,
					accountIdentifier, AccountCredentialsOption.class, serverOptionIndex);
		} catch (StorageException e) {
			throw new RepositoryException("Could not read credentials of account '" + accountIdentifier + "'", e);
		}
		if (credentials == null) {
			throw new RepositoryException("Account '" + accountIdentifier + "' does not exist.");
		}
		return credentials;
	}

	/** Returns the external credentials with the given name, if they exist. */
	public static Optional<ExternalCredentials> getExternalCredentials(String accountIdentifier,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountIdentifier));
	}
}
