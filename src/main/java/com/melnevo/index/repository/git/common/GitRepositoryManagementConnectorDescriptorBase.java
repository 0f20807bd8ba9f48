package com.melnevo.index.repository.git.common;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base descriptor of the Git connectors of code collaboration platforms (GitHub, GitLab, Bitbucket): besides reading
 * the repository, the project synchronizes the platform's merge requests and annotates them after the analysis of
 * their commits.
 */
public abstract class GitRepositoryManagementConnectorDescriptorBase
		extends VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** The minimal time in seconds between two polls of the merge requests of a repository. */
	public static final int MERGE_REQUEST_POLLING_INTERVAL_SECONDS = 60;

	/** The name of the repository on the platform. */
	@AConfigExposed(name = "Repository name", visibility = EConfigVisibility.DEFAULT, description = "The name of the repository on the platform, e.g. 'owner/repository'.")
	protected String repositoryName;

	/** The server options, available after {@link #init(ConfigurationInitializationContext)}. */
	protected ServerOptionIndex serverOptionIndex;

	/** Constructor for a connector of the given type. */
	protected GitRepositoryManagementConnectorDescriptorBase(ERepositoryConnector connectorType) {
		super(connectorType);
	}

	/** Also opens the server options. */
	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.init(context);
		try {
			serverOptionIndex = context.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class, null);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Returns the name of the repository on the platform. */
	public String getRepositoryName() {
		return repositoryName;
	}

	/** Returns the URL the repository is cloned from. */
	public String getRepositoryUrl() {
		return url;
	}

	/**
	 * Besides the change retriever and content updater, creates the merge request synchronizer and registers the
	 * merge request annotation trigger for the voting relevant analysis states.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProject(proxy);
		TriggerBuilder synchronizer = new TriggerBuilder(getPullRequestSynchronizerClass(), ETriggerConcurrency.PARALLEL);
		setPullRequestSynchronizerParameters(synchronizer);
		proxy.createTrigger(synchronizer);
		for (org.solmerio.engine.index.run.progress.EAnalysisState state : VOTING_RELEVANT_STATES) {
			proxy.addPostRevisionAnalysisTrigger(state, getPullRequestAnnotationTriggerClass());
		}
	}

	/** Sets the parameters of the merge request synchronizer: the repository name. */
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) {
		trigger.addBlockParameter(getRepositoryNameBlockParameter(), repositoryName);
	}

	/** Returns the block parameter (parameter and attribute) that takes the repository name. */
	protected abstract String getRepositoryNameBlockParameter();

	/** Returns the class of the processor that synchronizes the merge requests. */
	protected abstract Class<?> getPullRequestSynchronizerClass();

	/** Returns the class of the trigger that annotates the merge requests after the analysis of their commits. */
	protected abstract Class<? extends PostRevisionAnalysisTriggerBase> getPullRequestAnnotationTriggerClass();
}
