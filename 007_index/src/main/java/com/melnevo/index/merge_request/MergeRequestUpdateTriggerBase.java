/*
 * Refreshes the index entry of one merge request named by the job parameter and, where needed,
 * reruns pull request annotation for its head commit. The final execute() parses the identifier,
 * opens the project indexes, has the subclass build a provider and hands both to the overridable
 * execute hook. That hook fetches the platform object, and processMergeRequest removes it from the
 * index or reassociates it. After reassociating, the annotation trigger runs inline, but only if
 * the head commit is live and already has a voting record. The static helpers encode job
 * parameters and resolve connector credentials for subclasses.
 */
package com.melnevo.index.merge_request;

import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provider must yield PlatformSpecificMergeRequest objects, so the platform type fetched in
 * execute can be passed straight back to isMergeRequestSupported and convertToMergeRequest.
 */
public abstract class MergeRequestUpdateTriggerBase<Provider extends MergeRequestProvider<PlatformSpecificMergeRequest>, PlatformSpecificMergeRequest>
		extends PrivilegedTriggerBase {

	/**
	 * These three indexes are assigned only inside the final execute(), so processMergeRequest and
	 * the scheduling code depend on that call having run first.
	 */
	private MergeRequestIndex mergeRequestIndex;

	private BranchAnalysisStateIndex branchAnalysisStateIndex;

	private RepositoryRevisionIndex repositoryRevisionIndex;

	@Override
	public final void execute() throws SolmeRioException {
		MergeRequestIdentifier mergeRequestIdentifier = getMergeRequestIdentifierFromJobParameters();

		GlobalStorageSystem globalStorageSystem = this.indexLayer.openGlobalStorageSystem();
		ProjectStorageSystem projectStorageSystem = this.indexLayer
				.openProjectStorageSystem(this.jobDescriptor.getInternalProjectId());
		this.mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
		this.branchAnalysisStateIndex = projectStorageSystem.openProjectIndex(BranchAnalysisStateIndex.class, null);
		this.repositoryRevisionIndex = projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null);
		try {
			Provider mergeRequestProvider = createMergeRequestProvider(globalStorageSystem, projectStorageSystem,
					mergeRequestIdentifier.repositoryName);
			execute(mergeRequestIdentifier, mergeRequestProvider);
		} catch (ServiceCallException e) {
			// Wrapped so that service failures surface through the trigger's SolmeRioException
			// signature.
			throw new SolmeRioException(e);
		}
	}
	
	/**
	 * Overridable hook with the provider already built; the default does a single lookup by the
	 * numeric id.
	 */
	protected void execute(MergeRequestIdentifier mergeRequestIdentifier, Provider mergeRequestProvider)
			throws StorageException, ServiceCallException {
		PlatformSpecificMergeRequest platformMergeRequest = mergeRequestProvider
				.getPlatformMergeRequest(mergeRequestIdentifier.id);
		processMergeRequest(mergeRequestIdentifier, platformMergeRequest, mergeRequestProvider);
	}

	protected void processMergeRequest(MergeRequestIdentifier mergeRequestIdentifier, PlatformSpecificMergeRequest platformMergeRequest, Provider mergeRequestProvider) throws StorageException, ServiceCallException {
		// Removal here uses the requested identifier, because there is no converted merge request
		// to take one from.
		if (platformMergeRequest == null
				|| !mergeRequestProvider.isMergeRequestSupported(platformMergeRequest)) {
			// The merge request no longer exists or is not supported.
			this.mergeRequestIndex.removeMergeRequest(mergeRequestIdentifier);
		} else {
			MergeRequest mergeRequest = mergeRequestProvider.convertToMergeRequest(platformMergeRequest);
			if (mergeRequest.shouldBeRemovedFromIndex()) {
				this.mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
			} else {
				// The boolean from reassociation is not used to decide anything here; it is only
				// forwarded to the annotation trigger as its new-vote flag.
				boolean mergeRequestNeedsNewVote = this.mergeRequestIndex.reassociateMergeRequest(mergeRequest);
				scheduleMergeRequestAnnotationTrigger(mergeRequest, mergeRequestNeedsNewVote);
			}
		}
	}

	protected abstract Provider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem, String repositoryName) throws StorageException, ServiceCallException;

	protected abstract PullRequestAnnotationTriggerBase createMergeRequestAnnotationTrigger();

	private void scheduleMergeRequestAnnotationTrigger(MergeRequest mergeRequest, boolean mergeRequestNeedsNewVote)
			throws StorageException {
		Optional<CommitDescriptor> commit = MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(mergeRequest,
				repositoryRevisionIndex, branchAnalysisStateIndex);
		// Without a live head commit there is nothing to annotate, so the voting index is never
		// opened.
		if (commit.isEmpty()) {
			return;
		}

		VotingRecordIndex votingRecordIndex = indexLayer.openProjectIndex(jobDescriptor.getInternalProjectId(),
				VotingRecordIndex.class, null);
		Optional<VotingRecord> votingRecord = votingRecordIndex.getVotingRecord(commit.get());
		// Annotation only proceeds for commits that already have a voting record.
		if (votingRecord.isEmpty()) {
			return;
		}

		PullRequestAnnotationTriggerBase annotationTrigger = createMergeRequestAnnotationTrigger();
		// The new-vote flag travels as the string "true" or "false" in the job parameter. The
		// annotation trigger is then run synchronously and shares this trigger's storage, lock
		// provider and output consumer.
		annotationTrigger.init(
				new JobDescriptor(
						jobDescriptor.getProjectName(),
						annotationTrigger.getClass(),
						commit.get(),
						Boolean.toString(mergeRequestNeedsNewVote),
						"Pull request trigger for pull request " + mergeRequest.identifier
				),
				storageLayer, getLogger(), specificationLoader, profilingMonitor,
				this.lockProvider,
				this.instanceConfiguration,
				outputCommitConsumer);
		annotationTrigger.execute();
	}

	/**
	 * Parses the merge request identifier from the first line of the job parameter.
	 */
	private MergeRequestIdentifier getMergeRequestIdentifierFromJobParameters() {
		// Only the first line holds the identifier; any following lines belong to the extra
		// parameter read by getJobExtraParameter.
		String parameter = StringUtils.getFirstLine(this.jobDescriptor.getParameter());
		return MergeRequestIdentifier.fromString(parameter);
	}

	/**
	 * Returns the extra parameters passed to our job, which have been generated previously via
	 * {@link #buildJobParameter(MergeRequestIdentifier, String)}
	 */
	protected final String getJobExtraParameter() {
		// The limit of 2 keeps later newlines inside the extra part. For example, "id\na\nb"
		// yields the extra parameter "a\nb", while a parameter with no newline yields null.
		String[] params = jobDescriptor.getParameter().split("\n", 2);
		if (params.length < 2) {
			return null;
		}
		return params[1];
	}

	/**
	 * Encodes the batch job parameters the trigger jobs expect into a single string.
	 *
	 * @param extraParam Optional additional info to add a few additional parameters as needed
	 */
	public static String buildJobParameter(MergeRequestIdentifier identifier, String extraParam) {
		// For example, with extraParam "x" the result is the identifier's string followed by
		// "\nx". With a null extraParam the result is the identifier alone, which
		// getJobExtraParameter turns back into null.
		String parameter = identifier.toString();
		if (extraParam != null) {
			parameter += "\n" + extraParam;
		}
		return parameter;
	}

	private static ConnectorConfiguration extractConnectorConfiguration(ProjectStorageSystem projectStorageSystem,
			String repositoryName, ERepositoryConnector connector) throws StorageException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		List<ConnectorConfiguration> connectors = configuration.getConnectorsByName(connector.getReadableName());
		// Repository names are compared case-insensitively against each connector's "Repository
		// name" option. If several connectors match, findAny returns one of them without a defined
		// choice.
		Optional<ConnectorConfiguration> foundConfiguration = connectors.stream().filter(connectorConfiguration ->
				repositoryName.equalsIgnoreCase(connectorConfiguration.getOptionValue("Repository name"))
		).findAny();
		if (foundConfiguration.isEmpty()) {
			// The message lists every configured repository name in quotes, for example 'a', 'b'.
			// When no connector of that kind exists, it lists only ''.
			throw new StorageException(
					"Failed to extract " + connector.getReadableName() + " connector for repository " + repositoryName +
							". Tried to find '" + repositoryName + "', but only found " + connectors.stream()
									.map(connectorConfiguration ->
											connectorConfiguration.getOptionValue("Repository name")
									).collect(Collectors.joining("', '", "'", "'"))
			);
		}
		return foundConfiguration.get();
	}

	protected ExternalCredentials extractCredentials(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem,
			String repositoryName,
			ERepositoryConnector connector) throws StorageException {
		ConnectorConfiguration configuration = extractConnectorConfiguration(projectStorageSystem, repositoryName, connector);
		return extractCredentials(configuration, globalStorageSystem);
	}

	public static ExternalCredentials extractCredentials(ConnectorConfiguration connectorConfiguration,
			GlobalStorageSystem globalStorageSystem)
			throws StorageException {
		// The connector's "Account" option is the key into the global credentials index. A missing
		// option and a missing credentials entry each raise a StorageException rather than
		// returning null.
		String account = connectorConfiguration.getOptionValue("Account");

		if (account == null) {
			throw new StorageException(
					"Failed to extract account for connector with id " + connectorConfiguration.getIdentifier());
		}

		ExternalCredentialsIndex credentialsIndex = globalStorageSystem
				.openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials credentials = credentialsIndex.getValue(account);
		if (credentials == null) {
			throw new StorageException("Failed to find credentials for account " + account);
		}

		return credentials;
	}

}
