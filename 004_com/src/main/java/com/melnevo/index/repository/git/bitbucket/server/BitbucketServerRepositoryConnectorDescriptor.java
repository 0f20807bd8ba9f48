/*
 * Configures a Bitbucket Server repository connector and keeps its webhook in place.
 * Initialization validates the configured repository name, rewrites it into the projects/repos
 * path form the REST API uses, and replaces the configured URL with the clone URL the server
 * reports for that repository. The client built during initialization is reused by the hook check,
 * so init must run before it. The hook check adds a webhook only when no active hook already
 * points at the expected URL with all expected events. The remaining overrides name the trigger,
 * synchronizer, change retriever and content updater for this connector.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketWebHooks;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.github.GitHubClientHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Bitbucket Server repository connector. */
public class BitbucketServerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * The endpoint URL which has to be appended to the base URL to create the
	 * webhook url.
	 */
	public static final String BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

	/** Convenience client. */
	private BitbucketServerClient client;

	/** Creates a new descriptor. */
	public BitbucketServerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET_SERVER);
	}

	@Override
	public String getName() {
		return ERepositoryConnector.BITBUCKET_SERVER.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		// Called only for its check; the result is discarded, and the constructor reference makes
		// a bad name surface as a configuration error.
		GitHubClientHelper.splitRepositoryName(repositoryName, ProjectConfigurationException::new);

		// The client is created from the configured URL before url is overwritten below, so API
		// calls keep going to that server while url ends up holding the clone URL.
		this.client = new BitbucketServerClient(url, username, password);

		// We replace all forward slashes with '/repos/' as this is the
		// convention used in the
		// Bitbucket API.
		this.repositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();

		try {
			// For example "proj/MyRepo" has become "proj/repos/myrepo", so the lookup requests
			// baseUrl + "/rest/api/1.0/projects/proj/repos/myrepo".
			url = BitbucketUtils.getCloneUrlFromResponse(client.getBitbucketRepository(getRepositoryName()));
		} catch (ServiceCallException e) {
			// Wrapping makes an unreachable server or unknown repository fail initialization as a
			// configuration error.
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected void ensureHookIsConfigured() throws StorageException, ServiceCallException, UnsupportedEncodingException {
		// Base URL and endpoint are joined with no separator, so the base URL must already end in
		// a slash to form a proper path.
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;
		String[] expectedEvents = {"repo:refs_changed", "pr:opened", "pr:modified", "pr:merged", "pr:declined", "pr:deleted"};

		List<BitbucketWebHooks.WebHook> webHooks = client.getRepositoryWebHooks(repositoryName);

		// A hook matches only if it is active, its URL equals the expected one exactly, and its
		// events include every expected event; extra events are allowed, while an inactive or
		// partial hook does not count.
		boolean hasMatchingHook = webHooks.stream().anyMatch(
				hook -> hook.isActive() && expectedUrl
						.equals(hook.getUrl()) && CollectionUtils.asHashSet(hook.getEvents())
						.containsAll(Arrays.asList(expectedEvents)));

		if (hasMatchingHook) {
			return;
		}
		// Non-matching hooks are left as they are; a new hook is added next to them.
		client.createRepositoryWebHook(getRepositoryName(), expectedUrl, expectedEvents);
	}

	@Override
	protected Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass() {
		return BitbucketServerPullRequestAnnotationTrigger.class;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends ISolmeRioProcessor> getPullRequestSynchronizerClass() {
		// The cast through the raw Class type lets the synchronizer class be returned under this
		// bound, with the unchecked warning suppressed.
		return (Class<? extends ISolmeRioProcessor>) (Class) BitbucketServerPullRequestSynchronizer.class;
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		// Block names are the fully qualified class names.
		return BitbucketServerChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		// Same naming rule as the change retriever block.
		return BitbucketServerContentUpdater.class.getName();
	}
}
