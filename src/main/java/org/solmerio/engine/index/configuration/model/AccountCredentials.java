package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The value of a connector option that references an account (external credentials) by its name.
 */
public class AccountCredentials implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * The form of an identifier from which an account is created automatically:
	 * <code>username:password@uri</code>.
	 */
	private static final Pattern AUTO_GENERATE_IDENTIFIER_PATTERN = Pattern.compile("^([^:@]+):([^@]*)@(.+)$");

	/** The name of the account. */
	private final String accountIdentifier;

	/** Constructor. */
	public AccountCredentials(String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Returns the name of the account. */
	public String getAccountIdentifier() {
		return accountIdentifier;
	}

	/**
	 * If the identifier has the form <code>username:password@uri</code>, creates and stores an
	 * account with these credentials (named <code>username@uri</code>) and returns it. Returns null
	 * for other identifiers (which name an existing account).
	 */
	public static ExternalCredentials createOptionsFromAutoGenerateIdentifier(String identifier,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		Matcher matcher = AUTO_GENERATE_IDENTIFIER_PATTERN.matcher(identifier);
		if (!matcher.matches()) {
			return null;
		}
		String username = matcher.group(1);
		String uri = matcher.group(3);
		ExternalCredentials credentials = new ExternalCredentials(username + "@" + uri, uri, username,
				matcher.group(2), null);
		externalCredentialsIndex.setExternalCredentials(credentials);
		return credentials;
	}

	/** Returns the name of the account. */
	@Override
	public String toString() {
		return accountIdentifier;
	}
}
