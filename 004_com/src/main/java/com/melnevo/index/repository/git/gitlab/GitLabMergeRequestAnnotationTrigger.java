/*
 * Writes a findings summary into the description of a GitLab merge request after an analysis.
 * createCommitStatus gets the connector's credentials through GitLabMergeRequestUpdateTrigger and
 * reads the merge request through GitLabClient. It then builds a markdown link to the delta
 * perspective and puts it in a marker-delimited block at the top of the description. The update is
 * sent only when the text changes.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.utils.LinkCreationUtils;

import java.util.regex.Pattern;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/** Annotates the description of GitLab merge requests with the Melnevo findings status. */
public class GitLabMergeRequestAnnotationTrigger extends PullRequestAnnotationTriggerBase {

	/**
	 * The markers contain no regex metacharacters, so they go into the removal pattern unquoted.
	 * Adding such characters would change what gets stripped.
	 */
	private static final String MARKER_START = "<!-- Melnevo begin -->";
	private static final String MARKER_END = "<!-- Melnevo end -->";

	@Override
	protected void createCommitStatus(int addedFindingsCountForVoting, CommitDescriptor analysisCommit,
			CommitDescriptor targetCommit, MergeRequestIndex.MergeRequestInfo mergeRequestInfo,
			RepositoryLogEntry repositoryLogEntry, ConnectorConfiguration connector)
			throws StorageException, ServiceCallException {
		ExternalCredentials credentials = GitLabMergeRequestUpdateTrigger.extractCredentials(connector,
				IndexUtils.getGlobalPartition(rootStorageSystemProvider));
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password);

		GitLabClient.GitLabMergeRequest mergeRequest = client.getMergeRequest(getRepositoryName(connector),
				mergeRequestInfo.getId());

		String melnevoSlug = "[+ No new findings +]";
		// Example: a count of 3 gives "[- Added 3 new ... -]" with the noun pluralized for 3. Zero
		// or a negative count keeps the no-findings slug.
		if (addedFindingsCountForVoting > 0) {
			melnevoSlug = "[- Added " + addedFindingsCountForVoting + " new "
					+ StringUtils.pluralize("finding", addedFindingsCountForVoting) + " -]";
		}

		SchemaAwareStorageSystem globalPartition = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		ServerOptionIndex serverOptionIndex = globalPartition.openGlobalIndex(ServerOptionIndex.class, null);
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		melnevoSlug = "[Melnevo: " + melnevoSlug + "](" + LinkCreationUtils.createDeltaPerspectiveLink(baseUrl,
				analysisCommit, targetCommit, getProjectAlias(), true) + ")";

		String oldDescription = mergeRequest.description;
		// DOTALL with a greedy .* removes everything from the first start marker to the last end
		// marker, plus the whitespace after it, so an earlier block is replaced rather than
		// stacked. For example, "Fix" becomes start marker, link, end marker, two newlines, then
		// "Fix".
		String newDescription = MARKER_START + melnevoSlug + MARKER_END + "\n\n" +
				Pattern.compile(MARKER_START + ".*" + MARKER_END + "\\s*", Pattern.DOTALL)
						.matcher(oldDescription).replaceAll("");
		// On a repeat run with the same count and link, the rebuilt text equals the old one, so no
		// PUT is issued.
		if (!newDescription.equals(oldDescription)) {
			client.updateMergeRequestDescription(getRepositoryName(connector), mergeRequestInfo.getId(), newDescription);
		}
	}

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GITLAB;
	}
}
