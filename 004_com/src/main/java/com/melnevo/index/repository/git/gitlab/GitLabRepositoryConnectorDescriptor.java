/*
 * Configures a GitLab repository connector that relies on webhooks. init looks up the project
 * through the GitLab API and switches the connector to the project's HTTP clone URL with the token
 * user name. ensureHookIsConfigured then uses the same client to make sure a push and merge
 * request hook points to this server. The remaining methods name the GitLab-specific processors.
 */
package com.melnevo.index.repository.git.gitlab;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Git repository connector for GitLab.
 */
public class GitLabRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/** Name of GitLab end point. */
	public static final String GITLAB_HOOK_END_POINT = "gitlab-hook";

	static final String GITLAB_TOKEN_USER_NAME = "gitlab-ci-token";

	/**
	 * Set in init and null before init runs, so ensureHookIsConfigured depends on init having
	 * completed.
	 */
	private GitLabClient client;

	public GitLabRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITLAB);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// The client is built from the configured url before that url is overwritten below. The
		// client keeps addressing the API while url becomes the clone URL.
		this.client = new GitLabClient(url, password);

		try {
			GitLabClient.GitLabProject project = client.getProject(getRepositoryName());
			this.username = GITLAB_TOKEN_USER_NAME;
			this.url = project.http_url_to_repo;
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException {
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + GITLAB_HOOK_END_POINT;

		List<GitLabClient.GitLabHook> hooks = client.listProjectHooks(getRepositoryName());
		// A hook counts only if it has the exact URL and both event types enabled. A hook with the
		// right URL but a missing event is left as it is, and a new one is created alongside it.
		boolean hasMatchingHook = hooks.stream()
				.anyMatch(hook -> expectedUrl.equals(hook.url) && hook.push_events && hook.merge_requests_events);
		if (hasMatchingHook) {
			return;
		}

		client.createProjectHook(getRepositoryName(), expectedUrl);
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GitLabContentUpdater.class.getName();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		return GitLabChangeRetriever.class.getName();
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		return GitLabMergeRequestSynchronizer.class;
	}

	@Override
	protected Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass() {
		return GitLabMergeRequestAnnotationTrigger.class;
	}

}
