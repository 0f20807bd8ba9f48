package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;

import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Synchronizes the pull requests of a Bitbucket Cloud repository into the merge request index. */
@AnalysisStep
public class BitbucketCloudMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<BitbucketCloudMergeRequestProvider> {

	/** The full name of the repository, "workspace/repository". */
	@StepParameter("repository-name")
	private String repositoryName;

	/** The installations of the Melnevo application. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private BitbucketCloudInstallationIndex installationIndex;

	/** The access tokens of the installations. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private AccessTokenIndex accessTokenIndex;

	/** {@inheritDoc} */
	@Override
	protected BitbucketCloudMergeRequestProvider createMergeRequestProvider()
			throws StorageException, ServiceCallException {
		return new BitbucketCloudMergeRequestProvider(repositoryName,
				new BitbucketCloudClientHelper(repositoryName, installationIndex, accessTokenIndex).createClient());
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}
}
