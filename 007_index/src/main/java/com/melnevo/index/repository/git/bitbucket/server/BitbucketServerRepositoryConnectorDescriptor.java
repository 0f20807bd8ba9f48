package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerWebHooks;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.WebHookBasedGitRepositoryConnectorDescriptorBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.version.Version;

/**
 * Configuration for the Bitbucket server repository connector.
 */
public class BitbucketServerRepositoryConnectorDescriptor extends WebHookBasedGitRepositoryConnectorDescriptorBase {

	/**
	 * Feature flag that allows disabling comment deletion with replies. If set, the internal deletion method will
	 * leave comments with replies intact.
	 */
	public static final boolean DISABLE_COMMENT_WITH_REPLY_DELETION = Boolean
			.getBoolean("com.melnevo.mergerequest.bitbucket.server.disable-comment-with-reply-deletion");

	/** Name of the option to enable pull request review. */
	public static final String ENABLE_REVIEW_OPTION_NAME = "Enable pull request review";

	/** Default value for the option to enable pull request review. */
	public static final boolean ENABLE_REVIEW_DEFAULT = false;

	@AConfigExposed(name = "Enable Voting for Findings", visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will vote on the pull request by updating"
			+ " the build status. Please note that if this option is enabled and there are findings added to the"
			+ " pull request, the build status will be updated to 'FAILED' and the pull request might not be merged"
			+ " depending on the set Bitbucket merge checks.")
	protected boolean findingsVotingEnabled = true;

	@AConfigExposed(name = ENABLE_REVIEW_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will vote on the pull request by posting a review,"
			+ " in addition to adding the findings badge to the pull request description. By enabling"
			+ " this option, Melnevo will be added as a reviewer to the pull requests.")
	protected boolean enablePullRequestReview = ENABLE_REVIEW_DEFAULT;

	/** The legacy endpoint for registered web hooks. */
	public static final String LEGACY_BITBUCKET_HOOK_END_POINT = "bitbucket-server-hook";

	/** The endpoint for registered web hooks. */
	public static final String BITBUCKET_HOOK_END_POINT = "api/bitbucket-server/web-hook";

	/** Bitbucket HTTP client. */
	private BitbucketServerClient client;

	/** Constructor. */
	public BitbucketServerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET_SERVER);

		autoExpose();
	}

	public String getName() {
		return ERepositoryConnector.BITBUCKET_SERVER.getReadableName();
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);

		// Called only to validate the "project/repo" form, throwing ProjectConfigurationException
		// if it does not match; it must run before repositoryName is rewritten below.
		GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName,
				ProjectConfigurationException::new);
		// The client is built from the configured url, which is replaced with the clone URL after
		// the link templates are set.
		client = new BitbucketServerClient(url, username, password);

		/*
		 * Converts "project/repo" into the "project/repos/repo" form used in Bitbucket Server URLs.
		 */
		repositoryName = repositoryName.replaceAll("/", "/repos/").toLowerCase();
		commitLinkTemplate = StringUtils.ensureEndsWith(url, "/") + "projects/" + repositoryName + "/commits/{commitId}";
		commitInMergeRequestLinkTemplate = StringUtils.ensureEndsWith(url, "/") + "projects/" + repositoryName
				+ "/pull-requests/{mergeRequestId}/commits/{commitId}";

		try {
			// From here on, url holds the clone URL read from the repository response.
			url = BitbucketUtils.getCloneUrlFromResponse(client.getBitbucketRepository(getRepositoryName()));
			checkServerVersion();
		} catch (ServiceCallException e) {
			// Any server call failure during init surfaces as a configuration error.
			throw new ProjectConfigurationException(e);
		}
	}

	/** Checks that the server version is at least the minimum supported version. */
	private void checkServerVersion() throws ServiceCallException, ProjectConfigurationException {
		String currentVersion = client.getServerVersion();
		// Server versions below 5.10 are rejected.
		Version minimumVersion = new Version(5, 10);

		if (isOutdatedServerVersion(minimumVersion, currentVersion)) {
			throw new ProjectConfigurationException("Minimum required Bitbucket Server version is " + minimumVersion
					+ ". Please update your server from version " + currentVersion
					+ " to be able to use this connector.");
		}
	}

	/**
	 * Ensures that this repository has configured the Melnevo Bitbucket web hook.
	 */
	@Override
	protected void ensureHookIsConfigured()
			throws StorageException, ServiceCallException, IOException {
		String legacyUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + LEGACY_BITBUCKET_HOOK_END_POINT;
		String expectedUrl = BaseUrlOption.getBaseUrl(serverOptionIndex) + BITBUCKET_HOOK_END_POINT;
		String[] expectedEvents = new String[] { "repo:refs_changed", "pr:opened", "pr:modified", "pr:merged",
				"pr:declined", "pr:deleted" };

		List<BitbucketServerWebHooks.WebHook> webHooks = client.getRepositoryWebHooks(repositoryName);

		// A legacy hook counts only if it is active and its events include every expected event;
		// extra events are allowed. Only the first such hook is converted.
		Optional<BitbucketServerWebHooks.WebHook> legacyMatchingHook = webHooks.stream().filter(
						hook -> hook.isActive() && legacyUrl.equals(hook.getUrl()) && CollectionUtils
								.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents))).findFirst();
		/*
		 * NOTE: this code block is only here for backwards compatibility: In case a user created a web hook at
		 * LEGACY_BITBUCKET_HOOK_END_POINT earlier, we automatically convert it to a new web hook at
		 * BITBUCKET_HOOK_END_POINT.
		 */
		if (legacyMatchingHook.isPresent()) {
			// The legacy hook is moved to the new endpoint in place, so no second hook is created.
			client.updateRepositoryWebHook(legacyMatchingHook.get().getId(), getRepositoryName(), expectedUrl,
					expectedEvents);
			// Returning here avoids also creating a new hook for the endpoint just set.
			return;
		}

		// Inactive hooks, or hooks missing any expected event, do not count, so a new hook is
		// created alongside them.
		boolean hasMatchingHook = webHooks.stream().anyMatch(
				hook -> hook.isActive() && expectedUrl.equals(hook.getUrl()) && CollectionUtils
						.asHashSet(hook.getEvents()).containsAll(Arrays.asList(expectedEvents)));

		if (hasMatchingHook) {
			return;
		}

		client.createRepositoryWebHook(getRepositoryName(), expectedUrl, expectedEvents);
	}

	@Override
	protected Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return BitbucketServerMergeRequestAnnotationTrigger.class;
	}

	/**
	 * Returns the class of the merge request synchronizer.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		// The cast goes through the raw Class type because the class literal cannot be cast
		// directly to this wildcard type.
		return (Class<? extends AnalysisStepBase>) (Class) BitbucketServerMergeRequestSynchronizer.class;
	}

	/**
	 * Returns the block name of the change retriever.
	 */
	@Override
	protected String getChangeRetrieverBlockName() {
		return BitbucketServerChangeRetriever.class.getName();
	}

	/**
	 * Returns the block name of the content updater.
	 */
	@Override
	protected String getContentUpdaterBlockName() {
		return BitbucketServerContentUpdater.class.getName();
	}

	/**
	 * Whether to include the webhook-ignore-user option.
	 */
	@Override
	protected boolean enableIgnoreWebhooksFromUserOption() {
		return true;
	}
}
