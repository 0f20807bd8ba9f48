/*
 * Configures a Gerrit connector on top of the vote-supporting git connector base by turning its
 * exposed options into trigger block parameters. setCommonParameters adds the project, cookies,
 * read timeout and ref batch count to the triggers the base class builds. When voting is on,
 * configureProject adds result-upload and blacklist triggers, each filled by buildTrigger. init
 * normalises the project name before any use, and validate checks the batch count.
 * validateRemoteRepository first confirms through the Gerrit REST API that the project is listed,
 * then lets the base class check the git remote at the base URL plus the project.
 */
package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.index.repository.git.LsRemoteGitProxy;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;

/**
 * Descriptor for Gerrit repositories. Note that gerrit repositories are just
 * special git repositories.
 */
public class GerritRepositoryConnectorDescriptor extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	static final String VOTE_INCLUDE_PATTERNS_OPTIONS_NAME = "Vote Include Patterns";

	/**
	 * Block parameter under which buildTrigger writes each vote include pattern with the attribute
	 * "pattern".
	 */
	static final String VOTE_INCLUDE_PATTERNS_PARAMETER_NAME = "vote-includes";

	/**
	 * The number of batches to fetch the refs in. This parameter defines the
	 * number of splits the refs can be batched into.
	 */
	private static final String NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME = "Number of Ref Batches For Updates";
	/**
	 * Written by setCommonParameters with the attribute "value", holding numberOfRefSplits as a
	 * decimal string.
	 */
	public static final String NUMBER_OF_REF_BATCHES_PARAMETER_NAME = "ref-batches";
	private static final int NUMBER_OF_REF_BATCHES_DEFAULT = 1;

	/**
	 * Parameters for the authentication mode of the {@link GerritRestClient}.
	 */
	public static final String REST_CLIENT_AUTHENTICATION_MODE_PARAMETER = "rest-client-authentication";
	/**
	 * Attribute that holds authenticationMode.toString() in every trigger made by buildTrigger.
	 */
	public static final String REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE = "mode";

	public static final String REVIEW_LABEL_PARAMETER = "review";
	public static final String REVIEW_LABEL_ATTRIBUTE = "label";
	public static final String DETAILED_LINE_COMMENTS_ENABLED_PARAMETER = "detailed-line-comments";
	public static final String DETAILED_LINE_COMMENTS_ENABLED_ATTRIBUTE = "enabled";

	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER = "ignore-yellow-findings-for-votes";
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_ATTRIBUTE = "enabled";

	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER = "ignore-yellow-findings-for-comments";
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_ATTRIBUTE = "enabled";
	/**
	 * Name of the gerrit project
	 */
	public static final String GERRIT_PROJECT_NAME = "Project Name";
	/**
	 * Block parameter for the Gerrit project
	 */
	private static final String GERRIT_PROJECT_PARAMETER = "gerrit.project";
	/** The default review label */
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";
	/** The name for the review label option */
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";

	/** The project to analyze in Gerrit */
	@AConfigExposed(name = GERRIT_PROJECT_NAME, visibility = EConfigVisibility.DEFAULT, description = "The Gerrit project that should be analysed")
	private String project;

	/** The cookies used for REST access */
	@AConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true)
	private final List<String> cookies = new ArrayList<>();

	/** The timeout used for reading data from Gerrit */
	@AConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The timeout (in seconds) used for reading data from Gerrit.")
	private int readTimeoutSeconds = 360;

	/** The {@link ERestClientAuthenticationMode} for the Retrofit Client */
	@AConfigExposed(name = "Authentication Mode", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/** Defines the number of batches for getting the existing refs for updates */
	@AConfigExposed(name = NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Defines the number of separate parts the refs are fetched from Gerrit. Can be between 1-100, but 100 must be cleanly dividable by the given number. DO NOT CHANGE THIS, unless you know exactly what you are doing.")
	private int numberOfRefSplits = NUMBER_OF_REF_BATCHES_DEFAULT;

	/** The label to use for reviews */
	@AConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;

	/**
	 * Passed unchanged to each voting trigger through buildTrigger.
	 */
	@AConfigExposed(name = VOTE_INCLUDE_PATTERNS_OPTIONS_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Only patchsets that added/changed/deleted files that match one of these include patterns will be voted on.", multilineText = true)
	private final List<String> voteIncludePatterns = new ArrayList<>();

	/**
	 * Field initializers run after super returns and before autoExpose, so the exposed options
	 * already hold their defaults when autoExpose runs.
	 */
	public GerritRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GERRIT);
		autoExpose();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		// Block names are fully qualified class names, so renaming or moving the retriever class
		// changes the configured block name.
		return GerritChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		return GerritContentUpdater.class.getName();
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// After init this may carry the extra "a/" prefix, so triggers receive the normalised
		// name.
		trigger.addBlockParameter(GERRIT_PROJECT_PARAMETER, project);
		trigger.addBlockParameters("cookie.cookie-string", cookies);
		trigger.addBlockParameter("read", "timeout",
				String.valueOf(readTimeoutSeconds));
		trigger.addBlockParameter(NUMBER_OF_REF_BATCHES_PARAMETER_NAME, "value",
				Integer.toString(numberOfRefSplits));
		// The Gerrit-specific parameters are added before the base class adds its own parameters
		// to the same trigger.
		super.setCommonParameters(trigger);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		// The check ignores case and is null-tolerant in commons-lang3. For example, "a/foo"
		// becomes "a/a/foo", "A/foo" becomes "a/A/foo", and "foo" or "a/a/foo" stay as they are.
		// Because of the "a/a/" guard, calling init again does not keep adding prefixes.
		if (StringUtils.startsWithIgnoreCase(project, "a/") && !StringUtils.startsWithIgnoreCase(project, "a/a/")) {
			// Projects starting with a single 'a/' get an additional 'a/' prefix
			project = "a/" + project;
		}
	}

	@Override
	protected void validateRemoteRepository(String baseUrl, LsRemoteGitProxy proxy)
			throws GitAPIException, InvalidRemoteException, TransportException, IOException, MalformedURLException,
			RepositoryException, URISyntaxException, ConnectorValidationException {
		// An empty project is rejected before any network request is made.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		}

		// The project lookup uses the bare base URL, because the REST client lists every project
		// on the server.
		if (!existsProject(baseUrl)) {
			throw new ConnectorValidationException("The specified project '" + project + "' is not a valid Gerrit "
					+ "project");
		}

		String projectUrl = org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(baseUrl, "/") + project;
		super.validateRemoteRepository(projectUrl, proxy);
	}

	/**
	 * Checks whether a project actually exists in Gerrit for more meaningful
	 * configuration error messages.
	 */
	protected boolean existsProject(String url) throws URISyntaxException, ConnectorValidationException {
		// Creates a short-lived client with no cookies, the configured timeout and the configured
		// authentication mode. username and password come from the base class.
		GerritRestClient gerritRestClient = new GerritRestClient(url, username, password, Collections.emptyList(),
				readTimeoutSeconds, authenticationMode);
		Collection<ProjectInfo> projects = gerritRestClient.getProjects();
		for (ProjectInfo projectInfo : projects) {
			// The "a/" prefix is stripped and the rest is escaped as a single path segment before
			// comparing with the listed ids. For example, "team/app" is compared as "team%2Fapp".
			// The comparison is case-sensitive.
			if (projectInfo.id.equals(UrlEscapers.urlPathSegmentEscaper()
					.escape(org.solmerio.lib.commons.string.StringUtils.stripPrefix(project, "a/")))) {
				return true;
			}
		}
		// Also the result when the server lists no projects.
		return false;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		// When voting is disabled, only the base configuration is applied.
		if (votingEnabled) {
			for (EAnalysisState state : VOTING_RELEVANT_STATES) {
				// One upload trigger is registered for each voting-relevant analysis state.
				proxy.addPostRevisionAnalysisTrigger(state, GerritAnalysisResultUploadTrigger.class);
			}
			TriggerBuilder emptyCommitResultUploadTrigger = buildTrigger(GerritEmptyCommitResultUploadTrigger.class);
			// Maps the trigger's generic "commit-tree" index to this repository's commit tree
			// index.
			emptyCommitResultUploadTrigger.renameIndex("commit-tree",
					CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
			proxy.createTrigger(emptyCommitResultUploadTrigger);
			TriggerBuilder triggerBuilder = buildTrigger(GerritFindingBlacklistTrigger.class);
			// The blacklist trigger is created only if no trigger with the same simple block name
			// exists yet, so configuring twice never duplicates it.
			if (!proxy.isTriggerAlreadyCreated(triggerBuilder.getSimpleBlockName())) {
				proxy.createTrigger(triggerBuilder);
			}
		}
	}

	/**
	 * Shared by all three voting triggers. Each trigger runs with PARALLEL concurrency and
	 * receives the same flags, label, authentication mode, credentials and include patterns.
	 * Boolean flags are written as "true" or "false".
	 */
	private TriggerBuilder buildTrigger(Class<?> triggerClass) {
		TriggerBuilder trigger = new TriggerBuilder(triggerClass, ETriggerConcurrency.PARALLEL);

		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER,
				IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_ATTRIBUTE, Boolean.toString(ignoreYellowFindingsForVotesEnabled));

		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER,
				IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_ATTRIBUTE, Boolean.toString(ignoreYellowFindingsForCommentsEnabled));

		trigger.addBlockParameter(DETAILED_LINE_COMMENTS_ENABLED_PARAMETER,
				DETAILED_LINE_COMMENTS_ENABLED_ATTRIBUTE, Boolean.toString(detailedLineCommentsEnabled));

		trigger.addBlockParameter(REVIEW_LABEL_PARAMETER, REVIEW_LABEL_ATTRIBUTE, reviewLabel);
		trigger.addBlockParameter(REST_CLIENT_AUTHENTICATION_MODE_PARAMETER,
				REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE, authenticationMode.toString());
		// Credentials are passed as an account identifier rather than as a raw username and
		// password.
		trigger.addBlockParameter("auth.account-credentials",
				accountIdentifier.getAccountIdentifier());
		trigger.addBlockParameters(VOTE_INCLUDE_PATTERNS_PARAMETER_NAME, "pattern", voteIncludePatterns);
		return trigger;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The range check runs first, so the modulo below never divides by zero or by a negative
		// value. For example, 0 is rejected here before 100 % 0 could throw an
		// ArithmeticException.
		if (numberOfRefSplits > 100 || numberOfRefSplits < 1) {
			throw new ConnectorValidationException("Number of Ref Batches For Updates must be in the range 1 - 100.");
		}
		// The only accepted values are the divisors of 100: 1, 2, 4, 5, 10, 20, 25, 50 and 100.
		// For example, 3 fails because 100 % 3 = 1.
		if(100 % numberOfRefSplits != 0){
			throw new ConnectorValidationException("Number of Ref Batches For Updates invalid. 100 must be divisable without remainder by the configured number!");
		}
	}
}
