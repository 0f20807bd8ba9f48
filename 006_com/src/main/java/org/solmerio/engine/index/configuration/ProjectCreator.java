package org.solmerio.engine.index.configuration;

import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.precommit.PreCommitContentUpdater;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.testgap.MethodIssueSynchronizer;
import com.melnevo.index.testimpact.TestsToMethodsMapUpdater;
import com.melnevo.index.tracking.FindingsTracker;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationModifierBase;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryUpdater;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Component that performs the creation of a project based on a
 * {@link ProjectConfiguration}.
 */
public class ProjectCreator {

	/** Storage layer to use for creation. */
	private final StorageLayer storageLayer;

	/** Specification loaded used to load, e.g., processors. */
	private final SpecificationLoader specificationLoader;

	/** The name of the user on whose behalf the project is created, if any. */
	private final Optional<String> username;

	/** The initialization reason. */
	private final ConfigurationInitializationContext.EInitializationReason initializationReason;

	/** The analysis template used for analyses to create. */
	private ConfigurationTemplate template;

	/** The profile configured for the project. */
	private AnalysisProfile profile;

	/** The proxy used for applying the analyses. */
	private ProjectCreationProxy proxy;

	/**
	 * Set of all adjusted configuration items (identities). This is used to determine
	 * whether the fragments providing metrics / findings must be de-activated (options
	 * not listed here) or not (e.g., options turned off that are referenced by a
	 * quality indicator option).
	 */
	private final Set<ConfigurationItemBase> adjustedConfigurationItems = new IdentityHashSet<>();

	/** Configuration modifiers to forward back to project configurer. */
	private final List<ProjectConfigurationModifierBase> configurationModifiers = new ArrayList<>();

	/** Constructor. */
	public ProjectCreator(StorageLayer storageLayer, SpecificationLoader specificationLoader,
			Optional<String> username,
			ConfigurationInitializationContext.EInitializationReason initializationReason) {
		this.storageLayer = storageLayer;
		this.specificationLoader = specificationLoader;
		this.username = username;
		this.initializationReason = initializationReason;
	}

	/**
	 * Creates a project in the central meta index as well as in the project store. It is
	 * the responsibility of the caller to ensure that no other instance of
	 * {@link ProjectCreator} performs the creation of a project with the same ID.
	 * <p>
	 * Moreover, this method validates configured project for consistency.
	 * <p>
	 * It is important to note that this method will lead to several implicit commits to
	 * the storage system. You must thus make sure to only use this during a
	 * synchronization of writes, such that you can always redo the creation if anything
	 * fails. Re-creating an existing project has the same effect as updating an existing
	 * project.
	 */
	public void createProject(ProjectConfiguration projectConfiguration) throws TriggerCompilationException,
			StorageException, ProjectConfigurationException {
		// Creating always validates the configured analyses and reloads triggers.
		createProject(projectConfiguration, true, true);
	}

	/**
	 * This method allows disabling validation of configured analyses during project
	 * creation or prevents updating triggers after project creation.
	 */
	public void createProject(ProjectConfiguration projectConfiguration, boolean validateProject,
			boolean reloadTriggers) throws TriggerCompilationException, StorageException, ProjectConfigurationException {
		// With assumeExisting false, the name, ID and alias are checked against existing projects.
		createOrUpdateProject(projectConfiguration, false, validateProject, reloadTriggers);
	}

	/** Create or update a project. */
	private void createOrUpdateProject(ProjectConfiguration projectConfiguration, boolean assumeExisting,
			boolean validateProject, boolean reloadTriggers) throws TriggerCompilationException, StorageException,
			ProjectConfigurationException {
		// On refresh the project already exists, so the uniqueness check is skipped.
		if (!assumeExisting) {
			ProjectConfigurationUtils.checkProjectNameAndIdAndAlias(storageLayer, projectConfiguration);
		}

		profile = ProjectConfigurationUtils.determineAnalysisProfile(storageLayer, projectConfiguration);
		// The template depends on the profile's languages and tools, so the profile must be
		// resolved first.
		template = ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(), profile.getTools(),
				storageLayer.openGlobalStorageSystem());
		proxy = new ProjectCreationProxy(projectConfiguration, profile.getLanguages());

		proxy.setFullName(projectConfiguration.getName());
		proxy.setAlias(projectConfiguration.getAlias());
		proxy.setDescription(projectConfiguration.getDescription());
		// Mail notifications are sent after the live analysis of each commit.
		proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, NotificationTrigger.class);
		// Uploaded external analysis results become commits through this trigger, which the integration of
		// uploads starts by its name.
		proxy.createTrigger(
				new TriggerBuilder(ExternalAnalysisResultsChangeRetriever.class, ETriggerConcurrency.PARALLEL));
		proxy.createProjectIndex(ExternalAnalysisResultIndex.class, ExternalAnalysisResultIndex.INDEX_NAME);
		// The findings and line coverage of an upload's commit (and of the parsed reports of the repository) reach the
		// findings and line coverage indexes.
		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsPersister.class, ETriggerConcurrency.PARALLEL));
		// The methods that uploaded tests cover follow the changes of the methods.
		proxy.createTrigger(new TriggerBuilder(TestsToMethodsMapUpdater.class, ETriggerConcurrency.PARALLEL));
		proxy.createProjectIndex(ExternalArchitectureUploadIndex.class, ExternalArchitectureUploadIndex.INDEX_NAME);
		// Uploaded element reviews and pre-commit uploads become commits (each in its own commit tree) through these
		// triggers, which their upload services start by name.
		TriggerBuilder reviews = new TriggerBuilder(ElementReviewChangeRetriever.class, ETriggerConcurrency.PARALLEL);
		reviews.renameIndex(CommitTreeIndex.INDEX_NAME, "element-review-commit-tree");
		proxy.createTrigger(reviews);
		TriggerBuilder preCommit = new TriggerBuilder(PreCommitUploadChangeRetriever.class, ETriggerConcurrency.PARALLEL);
		preCommit.renameIndex(CommitTreeIndex.INDEX_NAME, "precommit-commit-tree");
		proxy.createTrigger(preCommit);
		// The files of a pre-commit upload become the content of its commit, which starts its analyses.
		TriggerBuilder preCommitContent = new TriggerBuilder(PreCommitContentUpdater.class, ETriggerConcurrency.PARALLEL);
		preCommitContent.renameIndex(CommitTreeIndex.INDEX_NAME, "precommit-commit-tree");
		proxy.createTrigger(preCommitContent);
		proxy.createProjectIndex(PreCommitUploadStagingIndex.class, PreCommitUploadStagingIndex.INDEX_NAME);
		// The findings of all analyses are tracked over the commits into the index the findings services read.
		proxy.createTrigger(new TriggerBuilder(FindingsTracker.class, ETriggerConcurrency.PARALLEL));
		// The directories and metrics of the files follow their content and findings count.
		proxy.createTrigger(new TriggerBuilder(MetricDirectoryUpdater.class, ETriggerConcurrency.PARALLEL));
		// The issues named by the commits reach the methods the commits change where the project has issues.
		if (MethodIssueSynchronizer.isIssueConnectorConfigured(projectConfiguration)) {
			proxy.createTrigger(new TriggerBuilder(MethodIssueSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}

		SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();
		// Connectors run before the analyses and configure the proxy first. Connector validation
		// is optional, but the default branch check in createConnectors always runs.
		List<ConnectorDescriptorBase> connectors = createConnectors(projectConfiguration.getConnectors(),
				new ConfigurationInitializationContext(username, IndexLayer.of(storageLayer),
						globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class, null),
						initializationReason),
				projectConfiguration.getId(),
				validateProject);
		// The pre-commit upload's files are stored where the repositories' code patterns include them.
		for (ConnectorDescriptorBase connector : connectors) {
			if (connector instanceof RepositoryConnectorDescriptorBase) {
				((RepositoryConnectorDescriptorBase) connector).setCodePatterns(preCommitContent);
			}
		}

		// Order matters here. createAnalyses marks the adjusted items and collects the modifiers.
		// Indicator options are then applied on top, and the modifiers run last on the fully
		// configured proxy.
		createAnalyses(globalStorageSystem);
		applyQualityIndicatorOptions();
		applyConfigurationModifiers();

		// Runs before proxy.createProject, so an inconsistent configuration throws before the
		// proxy creates or updates the project.
		proxy.checkConsistency(specificationLoader, globalStorageSystem);
		proxy.createProject(storageLayer, assumeExisting);

		// The resolved profile is embedded, so the stored configuration carries the profile
		// actually used.
		projectConfiguration.setEmbeddedProfile(profile);
		writeProjectConfiguration(projectConfiguration);

		SchemaAwareStorageSystem projectStorageSystem = storageLayer
				.openProjectStorageSystem(projectConfiguration.getId());
		// Connector data is written only after the project storage exists.
		for (ConnectorDescriptorBase connector : connectors) {
			connector.storeConfigurationData(projectStorageSystem);
		}
		setDefaultBranchName(connectors, projectStorageSystem);
		// Triggers are reloaded last, after all project data has been written.
		if (reloadTriggers) {
			reloadTriggers();
		}
	}

	/**
	 * Sets the default branch name from the repository connectors, falling back to
	 * "default" if no connector provides one.
	 */
	private static void setDefaultBranchName(List<ConnectorDescriptorBase> connectors,
			SchemaAwareStorageSystem projectStorageSystem) throws ProjectConfigurationException, StorageException {
		boolean defaultBranchWasSet = false;
		for (ConnectorDescriptorBase connector : connectors) {
			// The call stands before the || so that every repository connector is processed.
			// Swapping the operands would short-circuit and skip the connectors after the first
			// true.
			defaultBranchWasSet = setDefaultBranchName(projectStorageSystem, connector) || defaultBranchWasSet;
		}
		// This also applies when the list is empty or holds no repository connector.
		if (!defaultBranchWasSet) {
			projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null).setDefaultBranchName("default");
		}
	}

	/**
	 * @return true if default branch name was set
	 */
	private static boolean setDefaultBranchName(SchemaAwareStorageSystem projectStorageSystem,
			ConnectorDescriptorBase connector) throws ProjectConfigurationException {
		// Only repository connectors have a default branch. Other connectors leave the setting to
		// the fallback.
		if (!(connector instanceof RepositoryConnectorDescriptorBase)) {
			return false;
		}
		RepositoryConnectorDescriptorBase repositoryConnector = (RepositoryConnectorDescriptorBase) connector;
		SimpleLogger logger = new SimpleLogger();
		try {
			StringTransformation branchTransformation = repositoryConnector.getBranchTransformation();
			BranchRenamingCommitTreeFacade branchRenamingFacade = new BranchRenamingCommitTreeFacade(logger,
					branchTransformation,
					projectStorageSystem.openProjectIndex(CommitTreeIndex.class,
							repositoryConnector.getCommitTreeName(), null));
			branchRenamingFacade.setDefaultBranchName(repositoryConnector.getDefaultBranchName());
			branchRenamingFacade.persist();
			// Each repository connector writes this value, so the last one in the list decides
			// what stays stored.
			projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null)
					.setDefaultBranchName(branchRenamingFacade.getDefaultBranchName());
			return true;
		} catch (SolmeRioException e) {
			throw new ProjectConfigurationException(
					"Error when trying to set the default branch name: " + e.getMessage(), e);
		}
	}

	/**
	 * Applies the given project configuration to the existing project with the given id
	 * in the storage layer. Does not modify the project store but might change trigger
	 * compilation results.
	 */
	public void refreshProject(ProjectConfiguration projectConfiguration, boolean reloadTriggers)
			throws StorageException, ProjectConfigurationException, TriggerCompilationException {
		// A refresh always validates and skips the name, ID and alias check.
		createOrUpdateProject(projectConfiguration, true, true, reloadTriggers);
	}

	/** Trigger reload of triggers after a project creation. */
	private void reloadTriggers() {
		SchedulerCommunicator.sendSchedulerCommand(storageLayer.getMessageBroker(), ESchedulerCommand.RELOAD);
	}

	/** Applies the configuration modifiers of configured analyses. */
	private void applyConfigurationModifiers() {
		for (ProjectConfigurationModifierBase modifier : configurationModifiers) {
			proxy.applyModifier(modifier);
		}
	}

	/** Creates all connectors described in the configuration. */
	private List<ConnectorDescriptorBase> createConnectors(List<ConnectorConfiguration> connectors,
			ConfigurationInitializationContext context, String projectId,
			boolean validateProject) throws ProjectConfigurationException {

		List<ConnectorDescriptorBase> result = new ArrayList<>();
		Set<String> defaultBranches = new HashSet<>();

		// collect identifiers of connectors
		Set<String> identifiers = new HashSet<>();

		for (ConnectorConfiguration connector : connectors) {
			String identifier = connector.getIdentifier();
			// Connectors without an identifier are never compared, so several of them are allowed.
			// A repeated non-null identifier fails before that connector is loaded.
			if ((identifier != null) && !identifiers.add(identifier)) {
				throw new ProjectConfigurationException("Duplicate identifier in connectors: " + identifier);
			}

			ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connector, context, projectId);
			// Collected even when validation is off, so conflicting default branches are always
			// rejected.
			addDefaultBranch(connectorDescriptor, defaultBranches);
			if (validateProject) {
				ConnectorUtils.validateConnector(connectorDescriptor);
			}

			// Connectors configure the proxy in list order.
			connectorDescriptor.configureProject(proxy);
			result.add(connectorDescriptor);
		}

		// Checked only after all connectors are loaded. An empty set, meaning no repository
		// connector, passes.
		ensureUniqueDefaultBranch(defaultBranches);

		return result;
	}

	/** Fails if the connectors resolve to more than one default branch. */
	private static void ensureUniqueDefaultBranch(Set<String> defaultBranches) throws ProjectConfigurationException {
		// For example, "main" and "master" give two entries and fail, while two connectors both on
		// "main" give one entry and pass.
		if (defaultBranches.size() > 1) {
			throw new ProjectConfigurationException(
					"Since Melnevo offers a unified view of multiple repository connectors, "
							+ "their respective default branch settings need to be consistent over the scope of a single project. "
							+ "Resolve this error by using a single, consistent value for all default branches configured in your project. "
							+ "Please choose one of " + defaultBranches);
		}
	}

	/** Adds the transformed default branch of a repository connector to the given set. */
	private static void addDefaultBranch(ConnectorDescriptorBase connectorDescriptor, Set<String> defaultBranches) {
		if (connectorDescriptor instanceof RepositoryConnectorDescriptorBase) {
			RepositoryConnectorDescriptorBase repositoryConnectorDescriptor = (RepositoryConnectorDescriptorBase) connectorDescriptor;
			StringTransformation branchTransformation = repositoryConnectorDescriptor.getBranchTransformation();
			// The transformed name is compared, so raw names that map to the same branch count as
			// one.
			defaultBranches
					.add(branchTransformation.apply(repositoryConnectorDescriptor.getDefaultBranchName()));
		}
	}

	/**
	 * Creates all analysis specified in the profile based on the global included tools
	 * and the analysis templates.
	 */
	private void createAnalyses(SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException, StorageException {

		// get the selected configuration
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();
		// Both calls must run before the loop below. They fill adjustedConfigurationItems, which
		// decides what disableUnchangedConfigItems leaves on.
		applyGlobalOptions(selectedConfigurations);
		applyQualityIndicators(selectedConfigurations);

		// get all contained analyses
		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);

		// Initialize configuration objects.
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Items are disabled before init and configureProject, so both see the final values.
			disableUnchangedConfigItems(configuration);
			configuration
					.init(new ConfigurationInitializationContext(
							globalStorageSystem, globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class,
									null)));
			configuration.configureProject(proxy);
			ProjectConfigurationModifierBase modifier = configuration.provideConfigurationModifier();
			// A null result means the configuration has no modifier.
			if (modifier != null) {
				configurationModifiers.add(modifier);
			}
		}

	}

	/**
	 * Makes sure that any boolean option, metric and finding that was not adapted during
	 * the initial configuration is deactivated.
	 */
	private void disableUnchangedConfigItems(AnalysisConfigurationBase configuration)
			throws ProjectConfigurationException {
		for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
			// The sets use identity, so only the exact instances marked from the template count as
			// adjusted. Non-boolean options are never reset here.
			if (option instanceof BooleanOptionDescriptor && !adjustedConfigurationItems.contains(option)) {
				option.setValue(Boolean.toString(false));
			}
		}

		for (MetricDescriptor metric : configuration.getProvidedMetrics()) {
			if (!adjustedConfigurationItems.contains(metric)) {
				// Metrics are turned off with the string "false", and findings with the name of
				// OFF.
				metric.setValue(Boolean.toString(false));
			}
		}
		for (FindingDescriptor finding : configuration.getProvidedFindings()) {
			if (!adjustedConfigurationItems.contains(finding)) {
				finding.setValue(EFindingEnablement.OFF.name());
			}
		}
	}

	/**
	 * Applies the selected options in the analysis profile based on their (global)
	 * option names.
	 */
	private void applyGlobalOptions(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (String optionName : profile.getOptionNames()) {
			ConfigOptionDescriptorBase globalOption = template.getGlobalOption(optionName);
			// An unknown option name fails and dumps the whole template into the message.
			if (globalOption == null) {
				throw new ProjectConfigurationException("Unknown global option " + optionName
						+ ". Current state of the configuration template: "
						+ ToStringBuilder.reflectionToString(template, ToStringStyle.MULTI_LINE_STYLE));
			}

			// Marked before it is set, so the value survives disableUnchangedConfigItems.
			adjustedConfigurationItems.add(globalOption);
			globalOption.setValue(profile.getOptionValue(optionName));
			// This assert guards the cast below.
			CCSMAssert.isInstanceOf(globalOption.getConfiguration(), AnalysisConfigurationBase.class);
			selectedConfigurations.add((AnalysisConfigurationBase) globalOption.getConfiguration());
		}
	}

	/** Applies all selected quality indicators and the groups/ options they contain. */
	private void applyQualityIndicators(Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {

		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			// Indicators without groups select no configuration here. Their options are still
			// handled in applyQualityIndicatorOptions, which goes over every indicator.
			if (indicator.getGroups().isEmpty()) {
				continue;
			}

			addQualityIndicator(indicator, selectedConfigurations);
		}
	}

	/**
	 * Adds the quality indicator and all selected options and groups to the fragments.
	 * Moreover, the fragments with the force groups or fragment options are added to the
	 * global fragments list and the selected group options are applied.
	 */
	private void addQualityIndicator(QualityIndicator indicator, Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {

		// add all metrics needed for the indicator fragments
		for (AnalysisGroup group : indicator.getGroups()) {
			AnalysisGroupDescriptor groupDescriptor = template.getAnalysisGroup(group.getName());
			// groupDescriptor is null for an unknown group name. addGroup rejects that case.
			addGroup(group, groupDescriptor, indicator, selectedConfigurations);
		}
	}

	/** Adds the given group descriptor to the configuration items in the fragment. */
	private void addGroup(AnalysisGroup group, AnalysisGroupDescriptor groupDescriptor, QualityIndicator indicator,
			Set<AnalysisConfigurationBase> selectedConfigurations) throws ProjectConfigurationException {

		if (groupDescriptor == null) {
			throw new ProjectConfigurationException(
					"Unknown fragment " + group.getName() + " for indicator " + indicator.getName());
		}

		for (String optionName : group.getOptionNames()) {
			ConfigurationItemBase configItem = groupDescriptor.getConfigurationItem(optionName);
			if (configItem == null) {
				throw new ProjectConfigurationException("Unknown configuration item '" + optionName + "' for group '"
						+ group.getName() + "' in indicator " + indicator.getName());
			}
			// Findings are mapped to this indicator and group, so the category and group names
			// come from the profile.
			if (configItem instanceof FindingDescriptor) {
				FindingDescriptor findingDescriptor = (FindingDescriptor) configItem;
				findingDescriptor.setMappedCategoryAndGroup(indicator.getName(), group.getName());
			}

			// Marked so disableUnchangedConfigItems leaves the value set here.
			adjustedConfigurationItems.add(configItem);
			configItem.setValue(group.getOptionValue(optionName));
		}

		// This runs even if the group lists no options. Which configurations are selected depends
		// on the profile's tools.
		selectedConfigurations.addAll(groupDescriptor.getReferencedConfigurations(profile.getTools()));
	}

	/** Applies all selected quality indicators options. */
	private void applyQualityIndicatorOptions() throws ProjectConfigurationException {
		for (QualityIndicator indicator : profile.getQualityIndicators()) {
			applyQualityIndicatorOptions(indicator);
		}
	}

	/**
	 * Adds the quality indicator and all selected options and groups to the fragments.
	 * Moreover, the fragments with the force groups or fragment options are added to the
	 * global fragments list and the changed indicator options applied.
	 */
	private void applyQualityIndicatorOptions(QualityIndicator indicator)
			throws ProjectConfigurationException {
		// get the selected configuration
		Set<ConfigOptionDescriptorBase> changedIndicatorOptions = new IdentityHashSet<>();
		// The sets are fresh for each indicator, so only this indicator's options count as changed
		// below.
		Set<AnalysisConfigurationBase> selectedConfigurations = new IdentityHashSet<>();

		setQualityIndicatorOptions(indicator, changedIndicatorOptions, selectedConfigurations);

		// An indicator without options changes nothing and disables nothing.
		if (selectedConfigurations.isEmpty()) {
			return;
		}

		// get all contained analyses
		List<AnalysisConfigurationBase> executedConfigurations = template
				.getExecutedConfigurations(selectedConfigurations);

		// disable all deselected indicator options result
		disableUnchangedQualityIndicatorOptions(changedIndicatorOptions, executedConfigurations);

		// Create configuration objects.
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			// Applied under the indicator's name, once per executed configuration.
			configuration.applyQualityIndicatorOptions(indicator.getName(), proxy);
		}
	}

	/**
	 * Sets all indicator options that are configured for the given quality indicator.
	 *
	 * @param indicator
	 *            the quality indicator whose options are set.
	 * @param changedIndicatorOptions
	 *            set where all adjusted indicator options are added to.
	 * @param selectedConfigurations
	 *            added all configurations whose indicator options have been set.
	 */
	private void setQualityIndicatorOptions(QualityIndicator indicator,
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			Set<AnalysisConfigurationBase> selectedConfigurations)
			throws ProjectConfigurationException {
		for (String optionName : indicator.getOptionNames()) {
			ConfigOptionDescriptorBase option = template.getQualityIndicatorOption(optionName);
			if (option == null) {
				// An unknown option name fails before any later option of this indicator is set.
				throw new ProjectConfigurationException("Unknown quality indicator option '" + optionName
						+ "' in indicator " + indicator.getName());
			}

			changedIndicatorOptions.add(option);
			option.setValue(indicator.getOptionValue(optionName));
			// A configuration that is not an AnalysisConfigurationBase makes this cast throw
			// ClassCastException.
			selectedConfigurations.add((AnalysisConfigurationBase) option.getConfiguration());
		}
	}

	/**
	 * Deselects all configuration options that were not set by the quality indicator.
	 *
	 * @param changedIndicatorOptions
	 *            the set of options that were changed by any of the quality indicator
	 *            options.
	 * @param executedConfigurations
	 *            the list of all configurations where the configuration options might be
	 *            deselected.
	 */
	private static void disableUnchangedQualityIndicatorOptions(
			Set<ConfigOptionDescriptorBase> changedIndicatorOptions,
			List<AnalysisConfigurationBase> executedConfigurations) throws ProjectConfigurationException {
		for (AnalysisConfigurationBase configuration : executedConfigurations) {
			for (ConfigOptionDescriptorBase option : configuration.getOptions()) {
				if (option instanceof BooleanOptionDescriptor && !changedIndicatorOptions.contains(option)) {
					option.setValue(Boolean.toString(false));
				}
			}
		}
	}

	/**
	 * Writes the project configuration to the MetaIndex in the storage layer
	 */
	public void writeProjectConfiguration(ProjectConfiguration projectConfiguration) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = storageLayer
				.openProjectStorageSystem(projectConfiguration.getId());

		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// The stored value is keyed by ProjectConfiguration.class, so each write replaces the
		// project's previous configuration.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

}
