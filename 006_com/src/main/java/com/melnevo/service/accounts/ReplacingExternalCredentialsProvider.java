package com.melnevo.service.accounts;

import java.util.Objects;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A decorator of an {@link IExternalCredentialsProvider} that replaces a single {@link ExternalCredentials} value
 * object.
 */
public class ReplacingExternalCredentialsProvider implements IExternalCredentialsProvider {

	/**
	 * Every name other than credentialsName is resolved here unchanged.
	 */
	private final IExternalCredentialsProvider underlyingExternalCredentialsProvider;

	private final String credentialsName;

	private final ExternalCredentials externalCredentialsReplacement;

	/**
	 * Constructor. Will replace {@link ExternalCredentials} by credentialsName with externalCredentialsReplacement.
	 * <p>
	 * Note that all other credentials requests will be forwarded to
	 * `underlyingExternalCredentialsProvider`
	 */
	public ReplacingExternalCredentialsProvider(
			IExternalCredentialsProvider underlyingExternalCredentialsProvider, String credentialsName,
			ExternalCredentials externalCredentialsReplacement) {
		this.underlyingExternalCredentialsProvider = underlyingExternalCredentialsProvider;
		this.credentialsName = credentialsName;
		this.externalCredentialsReplacement = externalCredentialsReplacement;
		// The name must be non-null. The replacement may be null, which makes this name resolve to
		// no credentials; otherwise it must carry the same name.
		CCSMAssert.isNotNull(credentialsName);
		CCSMAssert.isTrue(
				this.externalCredentialsReplacement == null ||
						credentialsName.equals(externalCredentialsReplacement.credentialsName),
				"Replacement must be null or the account names must be equal.");
	}

	/** {@inheritDoc} */
	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		// Objects.equals tolerates a null lookup name, which then never matches and is forwarded
		// to the underlying provider.
		if (Objects.equals(this.credentialsName, credentialsName)) {
			return externalCredentialsReplacement;
		}
		return underlyingExternalCredentialsProvider.getExternalCredentials(credentialsName);
	}
}
