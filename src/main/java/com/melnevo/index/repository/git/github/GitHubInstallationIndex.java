package com.melnevo.index.repository.git.github;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the installation id of the Melnevo GitHub application for each organization or user it is installed for.
 * Account names are compared case-insensitively, as GitHub does.
 */
@Index(name = GitHubInstallationIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class GitHubInstallationIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "github-installations";

	/** Constructor. */
	public GitHubInstallationIndex(IStore store) {
		super(store);
	}

	/** Stores the installation id for the given organization or user. */
	public void addInstallation(String accountName, long installationId) throws StorageException {
		store.put(toKey(accountName), toValue(installationId));
	}

	/** Stores the installation ids for the given organizations or users. */
	public void addInstallations(PairList<String, Long> accountNamesAndInstallationIds) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>(accountNamesAndInstallationIds.size());
		accountNamesAndInstallationIds.forEach(
				(accountName, installationId) -> keysValues.add(toKey(accountName), toValue(installationId)));
		store.put(keysValues);
	}

	/** Removes the installation for the given organization or user. */
	public void removeInstallation(String accountName) throws StorageException {
		store.remove(toKey(accountName));
	}

	/** Returns the installation id for the given organization or user. */
	public OptionalLong getInstallationForOrganization(String accountName) throws StorageException {
		byte[] value = store.get(toKey(accountName));
		if (value == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteBuffer.wrap(value).getLong());
	}

	/** Returns the store key for the given account name. */
	private static byte[] toKey(String accountName) {
		return accountName.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the store value for the given installation id. */
	private static byte[] toValue(long installationId) {
		return ByteBuffer.allocate(Long.BYTES).putLong(installationId).array();
	}
}
