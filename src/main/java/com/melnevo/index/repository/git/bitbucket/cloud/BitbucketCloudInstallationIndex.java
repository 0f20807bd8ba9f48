package com.melnevo.index.repository.git.bitbucket.cloud;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the installations of the Melnevo application in Bitbucket Cloud workspaces, by client key. An installation
 * holds the shared secret used to verify requests from Bitbucket, so the index is encrypted.
 */
@Index(name = BitbucketCloudInstallationIndex.INDEX_NAME, options = { EStorageOption.ENCRYPTED, EStorageOption.BACKUP })
public class BitbucketCloudInstallationIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "bitbucket-cloud-installations";

	/** Constructor. */
	public BitbucketCloudInstallationIndex(IStore store) {
		super(store);
	}

	/** Stores the given installation, replacing an installation with the same client key. */
	public void addInstallation(BitbucketInstallation installation) throws StorageException {
		store.put(toKey(installation.getClientKey()), SerializationUtils.serialize(installation));
	}

	/** Removes the installation with the client key of the given installation. */
	public void removeInstallation(BitbucketInstallation installation) throws StorageException {
		store.remove(toKey(installation.getClientKey()));
	}

	/** Returns all installations. */
	public List<BitbucketInstallation> getAllInstallations() throws StorageException {
		List<BitbucketInstallation> result = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> result.add(SerializationUtils.deserialize(value)));
		return result;
	}

	/**
	 * Returns the installation made for the given workspace (team) or user, if
	 * any. The name is compared case-insensitively with the user name and with the
	 * UUID of the installation's principal.
	 */
	public Optional<BitbucketInstallation> getBitbucketInstallationForTeamOrUsername(String teamOrUsername)
			throws StorageException {
		for (BitbucketInstallation installation : getAllInstallations()) {
			Principal principal = installation.principal;
			if (principal != null && (teamOrUsername.equalsIgnoreCase(principal.username)
					|| teamOrUsername.equalsIgnoreCase(principal.uuid))) {
				return Optional.of(installation);
			}
		}
		return Optional.empty();
	}

	/** Returns the store key of the installation with the given client key. */
	private static byte[] toKey(String clientKey) {
		return clientKey.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * An installation of the Melnevo application in a Bitbucket Cloud workspace, as sent by Bitbucket in the
	 * installation lifecycle event. Field names follow the event payload.
	 */
	public static class BitbucketInstallation implements Serializable {

		/** The serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The key of the application. */
		private String key;

		/** The key that identifies the installation. */
		private String clientKey;

		/** The secret shared between Bitbucket and Melnevo for this installation. */
		private String sharedSecret;

		/** The base URL of the Bitbucket API. */
		private String baseApiUrl;

		/** The workspace (or user) the application was installed for. */
		private Principal principal;

		/** Returns the key that identifies the installation. */
		public String getClientKey() {
			return clientKey;
		}

		/** Returns the secret shared between Bitbucket and Melnevo for this installation. */
		public String getSharedSecret() {
			return sharedSecret;
		}

		/** Returns the base URL of the Bitbucket API. */
		public String getBaseApiUrl() {
			return baseApiUrl;
		}

		/** Returns the name of the workspace (or user) the application was installed for. */
		public String getInstallationUsername() {
			if (principal == null) {
				return null;
			}
			if (principal.username != null) {
				return principal.username;
			}
			return principal.uuid;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return key + " for " + getInstallationUsername();
		}
	}

	/** The workspace or user an installation belongs to. */
	public static class Principal implements Serializable {

		/** The serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The name of the workspace or user. */
		private String username;

		/** The UUID of the workspace or user. */
		private String uuid;
	}
}
