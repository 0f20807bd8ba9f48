/*
 * Decides which commits get Gerrit review feedback and, for each one, builds and runs a
 * GerritAnalysisResultUploader. The overrides of CommitVotingTriggerBase filter log entries by
 * whether a Gerrit connector with a matching identifier exists, and filter commits by Gerrit
 * branch and origin. They also resolve that connector. performVoting reads the connector's options
 * (account, label, authentication mode, include patterns, flags) and opens project indexes. Two of
 * those indexes are pinned to the scheduling commit, and all of it is passed to the uploader.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Triggers {@link GerritAnalysisResultUploader} */
public class GerritAnalysisResultUploadTrigger extends CommitVotingTriggerBase {

	@Override
	protected void performVoting(CommitDescriptor schedulingCommit, CommitDescriptor analysisCommit,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector) throws StorageException {
		// Resolves the external credentials named by the connector's "Account" option from the
		// global credentials index.
		Optional<ExternalCredentials> accountCredentialsOptional = getGerritAccountCredentials(connector, storageLayer);
		if (!accountCredentialsOptional.isPresent()) {
			getLogger().error("Gerrit account credentials not found");
			return;
		}
		try {
			ExternalCredentials externalCredentials = accountCredentialsOptional.get();

			// The four flags are read from the connector and passed positionally, so their order
			// must match the parameter object's constructor.
			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled(connector), isIgnoreYellowFindingsForCommentsEnabled(connector), isDetailedLineCommentsEnabled(connector),
					isVotingEnabled(connector));

			// Reads at the scheduling commit's branch and timestamp, so tracked findings and the
			// blacklist reflect the state as of that commit. The other indexes are opened without
			// this option.
			HistoryAccessOption historyAccessForSchedulingCommit = HistoryAccessOption
					.readTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());

			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(schedulingCommit, getProjectAlias(),
					jobDescriptor.getParameter(), getReviewLabel(connector), getRestClientAuthenticationMode(connector),
					openIndexInProject(CommitDescriptorIndex.class), repositoryLogIndex,
					openIndexInProject(RepositoryLogFileIndex.class),
					openIndexInProject(TrackedFindingsByIdIndex.class, historyAccessForSchedulingCommit),
					openIndexInProject(FindingChurnListIndex.class),
					openIndexInProject(FindingBlacklistIndex.class, historyAccessForSchedulingCommit),
					openRawStoreInProject("elementhistory", ElementHistoryIndex.class),
					gerritConfigurationParameters, getMelnevoBaseUrl(), externalCredentials,
					getVoteIncludePatterns(connector), connector.getIdentifier(), getLogger());
			// Errors from the upload surface as SolmeRioException and are handled by the catch
			// below.
			gerritAnalysisResultUploader.execute();
		} catch (SolmeRioException e) {
			// Only SolmeRioException is logged and swallowed here, so a failed upload does not abort
			// the trigger. A StorageException still propagates to the caller.
			getLogger().error("Problem uploading review to Gerrit", e);
		}
	}

	@Override
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		// A commit counts only if its branch is a Gerrit branch and its log entry's repository
		// identifier does not begin with "Finding blacklist uploads". StringUtils.startsWith
		// returns false for a null identifier, so such a commit still counts.
		return GerritUtils.isGerritBranch(commit.getBranchName())
				&& !StringUtils.startsWith(repositoryLogIndex.getEntry(commit).getRepositoryIdentifier(),
				"Finding blacklist uploads");
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// The match is an exact, case-sensitive equals on the connector identifier.
		return getGerritConnector(repositoryLogEntry.getRepositoryIdentifier()).isPresent();
	}

	@Override
	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		// Optional.get throws NoSuchElementException when no Gerrit connector has this identifier,
		// so callers need an identifier that passed isRelevantLogEntry.
		return getGerritConnector(repositoryIdentifier).get();
	}

	/**
	 * Returns the credentials for the Gerrit account for the given Gerrit
	 * connector
	 */
	public static Optional<ExternalCredentials> getGerritAccountCredentials(ConnectorConfiguration gerritConnector,
			StorageLayer storageLayer) throws StorageException {
		String accountId = gerritConnector.getOptionValue("Account");
		ExternalCredentialsIndex externalCredentialsIndex = storageLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		// Optional.of throws NullPointerException on a null lookup result instead of returning an
		// empty Optional.
		return Optional.of(externalCredentialsIndex.getExternalCredentials(accountId));
	}

	/**
	 * Returns the {@link ERestClientAuthenticationMode} from the gerrit
	 * connector configuration.
	 */
	public static ERestClientAuthenticationMode getRestClientAuthenticationMode(ConnectorConfiguration gerritConnector) {
		// The raw option value is converted by ERestClientAuthenticationMode.fromId.
		return ERestClientAuthenticationMode.fromId(
				gerritConnector.getOptionValue("Authentication Mode"));
	}

	/** Returns the label to use for reviewing. Defaults to Code-Review. */
	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		String reviewLabel = gerritConnector.getOptionValue("Review Label");
		// Only a null option falls back to "Code-Review"; an empty string is returned unchanged.
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

	/**
	 * Returns the include patterns to be used for vote calculation. Returns
	 * empty patterns if none are configured.
	 */
	private static IncludeExcludeAntPatternSupport getVoteIncludePatterns(ConnectorConfiguration gerritConnector) {
		String includeListString = gerritConnector.getOptionValue("Vote Include Patterns");
		IncludeExcludeAntPatternSupport includePatterns = new IncludeExcludeAntPatternSupport();
		// StringUtils.isEmpty is true for both null and "", and either case yields a pattern
		// support with no include patterns.
		if (StringUtils.isEmpty(includeListString)) {
			return includePatterns;
		}

		// Each string parsed from the option becomes one include pattern, and no exclude patterns
		// are added.
		CollectionOptionDescriptorBase
				.parseStringToListOfStrings(includeListString)
				.forEach(includePatterns::addIncludePattern);
		return includePatterns;
	}

	/** Returns the gerrit connector with the given repository identifier, if any */
	private Optional<ConnectorConfiguration> getGerritConnector(String repositoryIdentifier) throws StorageException {
		// The project configuration is reread on every call. If several connectors share the
		// identifier, findAny may return any of them.
		List<ConnectorConfiguration> gerritConnectors = getAllGerritConnectors(metaIndex);
		return gerritConnectors.stream()
				.filter(connector -> connector.getIdentifier().equals(repositoryIdentifier)).findAny();
	}

	/** Returns all gerrit connectors configured for the project */
	public static List<ConnectorConfiguration> getAllGerritConnectors(MetaIndex projectMetaIndex) throws StorageException {
		// Gerrit connectors are selected by the readable name of ERepositoryConnector.GERRIT in
		// the project configuration stored in the meta index.
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		return config.getConnectorsByName(ERepositoryConnector.GERRIT.getReadableName());
	}
}
