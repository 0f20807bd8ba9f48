/*
 * Loads GitLab merge requests for push-based updates and gives their state, head SHA and target
 * branch to the shared base class. Credentials come from the project's GitLab connector whose
 * "Repository name" option matches, and then from the global credentials index through that
 * connector's "Account" option. The stored uri serves as the GitLab base URL and the password as
 * the access token. The public credential lookup is also used by the annotation trigger, which
 * already holds its connector.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.PullRequestAnnotationTriggerBase;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Update trigger for push based updates triggered by a merge request on GitLab. */
public class GitLabMergeRequestUpdateTrigger extends PullRequestUpdateTriggerBase<GitLabClient.GitLabMergeRequest> {

	@Override
	protected GitLabClient.GitLabMergeRequest fetchPullRequest(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName, long pullRequestId)
			throws StorageException, ServiceCallException {
		ExternalCredentials credentials = extractCredentials(globalStorageSystem, projectStorageSystem,
				repositoryName);
		GitLabClient client = new GitLabClient(credentials.uri, credentials.password);
		return client.getMergeRequest(repositoryName, pullRequestId);
	}

	/** Extracts the credentials of account for the connector given by the repository name. */
	private static ExternalCredentials extractCredentials(SchemaAwareStorageSystem globalStorageSystem,
			SchemaAwareStorageSystem projectStorageSystem, String repositoryName) throws StorageException, ServiceCallException {
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// Only connectors registered under GitLab's readable name are considered. Other connector
		// types are never searched.
		List<ConnectorConfiguration> connectors = metaIndex.getValue(ProjectConfiguration.class)
				.getConnectorsByName(ERepositoryConnector.GITLAB.getReadableName());

		// The name match ignores case. If several connectors match, findAny returns any one of
		// them.
		Optional<ConnectorConfiguration> configuration = connectors.stream()
				.filter(con -> repositoryName.equalsIgnoreCase(con.getOptionValue("Repository name")))
				.findAny();
		if (configuration.isEmpty()) {
			// The message lists every configured repository name in quotes, for example 'a', 'b'.
			// With no GitLab connectors, joining an empty stream yields just the prefix and
			// suffix, so the list shows a bare pair of quotes.
			throw new ServiceCallException(
					"Failed to extract " + ERepositoryConnector.GITLAB.getReadableName() + " connector for repository "
							+ repositoryName + ". Tried to find '" + repositoryName + "', but only found " +
							connectors
									.stream()
									.map(con -> con.getOptionValue("Repository name"))
									.collect(Collectors.joining("', '", "'", "'")));
		}

		return extractCredentials(configuration.get(), globalStorageSystem);
	}

	/** Extracts the credentials based on the account saved in the connector configuration. */
	public static ExternalCredentials extractCredentials(ConnectorConfiguration connectorConfiguration,
			SchemaAwareStorageSystem globalStorageSystem) throws ServiceCallException, StorageException {
		String account = connectorConfiguration.getOptionValue("Account");
		// A connector without an "Account" option fails here, before the credentials index is
		// opened.
		if (account == null) {
			throw new ServiceCallException(
					"Failed to extract account for connector with id " + connectorConfiguration.getIdentifier());
		}

		ExternalCredentialsIndex credentialsIndex = globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class,
			null);
		ExternalCredentials credentials = credentialsIndex.getValue(account);
		// An account name that has no stored credentials is reported as a ServiceCallException,
		// the same as a missing account option.
		if (credentials == null) {
			throw new ServiceCallException("Failed to find credentials for account " + account);
		}
		return credentials;
	}

	@Override
	protected boolean isClosed(GitLabClient.GitLabMergeRequest mergeRequest) {
		// Any state other than "opened", such as merged, closed or a null state, counts as closed.
		return !"opened".equals(mergeRequest.state);
	}

	@Override
	protected String getSourceHeadCommitSha1(GitLabClient.GitLabMergeRequest mergeRequest) {
		return mergeRequest.sha;
	}

	@Override
	protected String getTargetBranch(GitLabClient.GitLabMergeRequest mergeRequest) {
		return mergeRequest.target_branch;
	}

	@Override
	protected PullRequestAnnotationTriggerBase createPullRequestAnnotationTrigger() {
		return new GitLabMergeRequestAnnotationTrigger();
	}
}
