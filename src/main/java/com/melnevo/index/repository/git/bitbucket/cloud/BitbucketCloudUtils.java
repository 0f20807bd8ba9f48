package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Utilities for accessing Bitbucket Cloud through an installation of the Melnevo application.
 */
public class BitbucketCloudUtils {

	/** Separates the parts of a serialized account identifier. */
	private static final String ACCOUNT_IDENTIFIER_SEPARATOR = "#:#";

	/** Returns an access token of the given installation. */
	public static String getInstallationToken(AccessTokenIndex accessTokenIndex, BitbucketInstallation installation)
			throws ServiceCallException, StorageException {
		return BitbucketUtils.getInstallationToken(accessTokenIndex, installation.getInstallationUsername(),
				installation.getClientKey(), installation.getSharedSecret());
	}

	/**
	 * Returns the given repository name (workspace and repository, separated by a slash, or UUIDs in curly braces)
	 * with each of its parts URL-encoded, so that it can be used in API URLs.
	 */
	public static String getUrlSafeFullRepositoryName(String fullRepositoryName) {
		List<String> encodedParts = new ArrayList<>();
		for (String part : fullRepositoryName.split("/")) {
			encodedParts.add(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		return String.join("/", encodedParts);
	}

	/**
	 * Serializes the clone URL and the installation into an account identifier: the URL, the installation user name,
	 * the client key and the shared secret, separated by {@value #ACCOUNT_IDENTIFIER_SEPARATOR}. The connector reads
	 * it to request installation tokens.
	 */
	public static String serializeAccountIdentifier(String cloneUrl, BitbucketInstallation installation) {
		return String.join(ACCOUNT_IDENTIFIER_SEPARATOR, cloneUrl, installation.getInstallationUsername(),
				installation.getClientKey(), installation.getSharedSecret());
	}
}
