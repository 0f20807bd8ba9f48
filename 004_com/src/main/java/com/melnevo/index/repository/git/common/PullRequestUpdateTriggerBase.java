package com.melnevo.index.repository.git.common;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Triggered on webhook calls for pull requests and updates the local copy of the
 * merge request.
 */
public abstract class PullRequestUpdateTriggerBase<T> extends PrivilegedTriggerBase {

	/** Separator for serialized parameters. */
	public static final String SEPARATOR = "#:#";

	public void execute() throws StorageException {
		// The parameter uses the format from buildParameter. The limit of 3 keeps an optional
		// reference id in parts[2]: parts[0] is the repository name and parts[1] is parsed as the id.
		String[] parts = jobDescriptor.getParameter().split(SEPARATOR, 3);
		try {
			// A malformed id or a failed remote call is logged, not rethrown. StorageException
			// propagates to the caller.
			updatePullRequest(parts[0], Long.parseLong(parts[1]));
		} catch (NumberFormatException | ServiceCallException e) {
			getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * Updates the merge request with the given id.
	 */
	protected void updatePullRequest(String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		SchemaAwareStorageSystem projectStorageSystem =
			     IndexUtils.openProjectStorageSystem(storageLayer, jobDescriptor.getProjectName());
		MergeRequestIndex mergeRequestIndex =
			     projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		// The remote state is fetched first so the index update below reflects the current pull
		// request.
		T pullRequest = fetchPullRequest(globalStorageSystem, projectStorageSystem, repositoryName, pullRequestId);
		reassociatePullRequest(pullRequest, pullRequestId, mergeRequestIndex, projectStorageSystem);
	}

	/**
	 * Re-associates the given pull request.
	 */
	protected void reassociatePullRequest(T pullRequest, long pullRequestId,
										  MergeRequestIndex mergeRequestIndex, SchemaAwareStorageSystem projectStorageSystem)
			throws ServiceCallException, StorageException {
		// A pull request that is missing or closed is dropped from the index and is not annotated.
		if (pullRequest == null || isClosed(pullRequest)) {
			mergeRequestIndex.removeMergeRequest(pullRequestId);
		} else {
			// Points the merge request at its current head commit and target branch, so later log
			// entries for that head are recognized.
			mergeRequestIndex.reassociateMergeRequest(pullRequestId, getSourceHeadCommitSha1(pullRequest),
					getTargetBranch(pullRequest));
			RepositoryRevisionIndex repositoryRevisionIndex = projectStorageSystem
					.openProjectIndex(RepositoryRevisionIndex.class, null);
			// Annotation runs only if the head commit is already in the revision index. Otherwise
			// it does not run here.
			Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstCommit(getSourceHeadCommitSha1(pullRequest));
			if (commit.isPresent()) {
				executePullRequestAnnotationTrigger(commit.get());
			}
		}
	}

	/**
	 * Fetches the given pull request.
	 */
	protected abstract T fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException;

	/**
	 * @return whether the given pull request is closed.
	 */
	protected abstract boolean isClosed(T pullRequest);

	/**
	 * @return the latest commit SHA1 of the given pull request.
	 */
	protected abstract String getSourceHeadCommitSha1(T pullRequest) throws StorageException, ServiceCallException;

	/**
	 * @return the target branch of the given pull request.
	 */
	protected abstract String getTargetBranch(T pullRequest);

	/**
	 * @return the respective {@link PullRequestAnnotationTriggerBase} for the pull request type
	 */
	protected abstract PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger();

	/**
	 * Executes the PullRequestAnnotationTrigger for a pull request.
	 */
	private void executePullRequestAnnotationTrigger(CommitDescriptor commit) throws StorageException {
		PullRequestAnnotationTriggerBase annotationTrigger = createPullRequestAnnotationTrigger();
		// The annotation trigger runs synchronously for this project and commit, sharing this
		// trigger's providers, logger and broker.
		annotationTrigger.init(new JobDescriptor(jobDescriptor.getProjectName(), annotationTrigger.getClass(), commit, null),
				storageLayer, getLogger(), specificationLoader, profilingMonitor, lockProvider,
				instanceConfiguration, outputCommitConsumer);
		annotationTrigger.execute();
	}

	/**
	 * Serializes the repository name and pull request id to a parameter.
	 *
	 * @param refId optional reference id, appended only if not null
	 */
	public static String buildParameter(String repository, long number, String refId) {
		// Example: ("repo", 42, null) gives "repo#:#42", and ("repo", 42, "r1") gives
		// "repo#:#42#:#r1".
		if (refId == null) {
			return repository + SEPARATOR + number;
		}
		return repository + SEPARATOR + number + SEPARATOR + refId;
	}
}
