package com.melnevo.index.repository.git.bitbucket.cloud;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Accepts the tokens of the Bitbucket Cloud installations known to Melnevo: the issuer of a token is the client key
 * of an installation, and the token is signed with that installation's shared secret.
 */
public class BitbucketCloudJwtValidator implements JwtIssuerValidator, JwtIssuerSharedSecretService {

	/** The installations known when the validator was created. */
	private final List<BitbucketCloudInstallationIndex.BitbucketInstallation> installations;

	/** Constructor. */
	public BitbucketCloudJwtValidator(BitbucketCloudInstallationIndex installationIndex) throws StorageException {
		installations = installationIndex.getAllInstallations();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValid(String issuer) {
		return findInstallation(issuer).isPresent();
	}

	/** {@inheritDoc} */
	@Override
	public String getSharedSecret(String issuer)
			throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException {
		BitbucketCloudInstallationIndex.BitbucketInstallation installation = findInstallation(issuer)
				.orElseThrow(() -> new JwtUnknownIssuerException("Unknown issuer: " + issuer, null));
		if (StringUtils.isEmpty(installation.getSharedSecret())) {
			throw new JwtIssuerLacksSharedSecretException("No shared secret for issuer " + issuer, null);
		}
		return installation.getSharedSecret();
	}

	/** Returns the installation whose client key is the given issuer. */
	private Optional<BitbucketCloudInstallationIndex.BitbucketInstallation> findInstallation(String issuer) {
		return installations.stream().filter(installation -> issuer.equals(installation.getClientKey())).findAny();
	}
}
