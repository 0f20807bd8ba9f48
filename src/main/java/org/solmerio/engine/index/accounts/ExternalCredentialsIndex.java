package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Global index of the {@link ExternalCredentials} by their name. The store is encrypted. */
@Index(name = ExternalCredentialsIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class ExternalCredentialsIndex extends SerializationBasedValueIndexBase<ExternalCredentials>
		implements IGlobalIndex, IExternalCredentialsProvider {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-credentials";

	/** Constructor. */
	public ExternalCredentialsIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		if (credentialsName == null) {
			return null;
		}
		return getValue(credentialsName);
	}

	/** Stores the credentials under their name, replacing existing ones of that name. */
	public void setExternalCredentials(ExternalCredentials credentials) throws StorageException {
		setValue(credentials.credentialsName, credentials);
	}

	/** Removes the credentials with the name of the given credentials. */
	public void deleteExternalCredentials(ExternalCredentials credentials) throws StorageException {
		removeValue(credentials.credentialsName);
	}
}
