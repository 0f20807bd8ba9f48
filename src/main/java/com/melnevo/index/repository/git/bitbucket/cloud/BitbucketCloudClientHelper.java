package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.bitbucket.util.CommitStatus;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;

import java.io.UnsupportedEncodingException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Talks to Bitbucket Cloud about one repository ("workspace/repository"), as the Melnevo installation of the
 * repository's workspace.
 */
public class BitbucketCloudClientHelper {

	/** The full name of the repository, "workspace/repository". */
	private final String repositoryName;

	/** The installations of the Melnevo application. */
	private final BitbucketCloudInstallationIndex installationIndex;

	/** The access tokens of the installations. */
	private final AccessTokenIndex accessTokenIndex;

	/** Constructor. */
	public BitbucketCloudClientHelper(String repositoryName, BitbucketCloudInstallationIndex installationIndex,
			AccessTokenIndex accessTokenIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	/** Returns a client acting as the installation of the repository's workspace. */
	public BitbucketCloudClient createClient() throws ServiceCallException, StorageException {
		String workspace = repositoryName.split("/", 2)[0];
		return new BitbucketCloudClient(installationIndex.getBitbucketInstallationForTeamOrUsername(workspace)
				.orElseThrow(() -> new ServiceCallException("No installation found for workspace " + workspace)),
				accessTokenIndex);
	}

	/** Posts the given status for the given revision of the repository. */
	public void postNewCommitStatus(CommitStatus status, String revision)
			throws UnsupportedEncodingException, ServiceCallException, StorageException {
		createClient().postCommitStatus(status, repositoryName, revision);
	}
}
