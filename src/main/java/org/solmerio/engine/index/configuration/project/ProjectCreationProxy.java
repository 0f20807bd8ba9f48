package org.solmerio.engine.index.configuration.project;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Collects what the analysis configurations and connectors of a project create while the project
 * is configured (triggers, project indexes, post revision triggers, finding schema entries) and
 * finally writes the project: its index schema, its entry in the project index and its triggers.
 */
public class ProjectCreationProxy {

	/** The id of the project. */
	private final String projectId;

	/** The analyzed languages. */
	private final Set<ELanguage> languages;

	/** The display name. */
	private String fullName;

	/** The alias, or null. */
	private String alias;

	/** The description, or null. */
	private String description;

	/** The created triggers by trigger name, in creation order. */
	private final Map<String, TriggerBuilder> triggers = new LinkedHashMap<>();

	/** The explicitly created project indexes by store name. */
	private final Map<String, Class<? extends IProjectIndex>> projectIndexes = new LinkedHashMap<>();

	/** The privileged triggers to run after a revision was analyzed, by analysis state. */
	private final Map<EAnalysisState, List<Class<? extends PrivilegedTriggerBase>>> postRevisionTriggers = new EnumMap<>(
			EAnalysisState.class);

	/** The findings shown in the project, by category and finding name. */
	private final Map<String, Map<String, FindingDescriptor>> findingsSchema = new LinkedHashMap<>();

	/** The configuration of the project being created, or null. */
	private ProjectConfiguration newProjectConfiguration;

	/** The metrics the configurations add to the code metric schema. */
	private final MetricSchemaProxy codeMetricSchema = new MetricSchemaProxy();

	/** Constructor. */
	public ProjectCreationProxy(String projectId, Set<ELanguage> languages) {
		this.projectId = projectId;
		this.languages = EnumSet.noneOf(ELanguage.class);
		this.languages.addAll(languages);
	}

	/** Constructor for the creation of the project with the given configuration. */
	public ProjectCreationProxy(ProjectConfiguration newProjectConfiguration, Set<ELanguage> languages) {
		this(newProjectConfiguration.getId(), languages);
		this.newProjectConfiguration = newProjectConfiguration;
	}

	/** @see #codeMetricSchema */
	public MetricSchemaProxy getCodeMetricSchema() {
		return codeMetricSchema;
	}

	/** Returns the configuration of the project being created, or null if not known. */
	public ProjectConfiguration getNewProjectConfiguration() {
		return newProjectConfiguration;
	}

	/** Sets the display name. */
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/** Sets the alias (may be null). */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** Sets the description (may be null). */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Adds the trigger. Its name is the simple block name; if a trigger of that name exists, a
	 * number is appended.
	 */
	public void createTrigger(TriggerBuilder trigger) {
		String name = trigger.getSimpleBlockName();
		int suffix = 2;
		while (triggers.containsKey(name)) {
			name = trigger.getSimpleBlockName() + "-" + suffix++;
		}
		triggers.put(name, trigger);
	}

	/** Returns whether a trigger with the given simple block name has been created. */
	public boolean isTriggerAlreadyCreated(String simpleBlockName) {
		return triggers.containsKey(simpleBlockName);
	}

	/** Adds a finding shown under the given category and name. */
	public void addFindingsSchemaEntry(String category, String name, FindingDescriptor finding) {
		findingsSchema.computeIfAbsent(category, key -> new LinkedHashMap<>()).put(name, finding);
	}

	/** Creates a project index of the given class stored under the given name. */
	public void createProjectIndex(Class<? extends IProjectIndex> indexClass, String storeName) {
		projectIndexes.put(storeName, indexClass);
	}

	/** Adds a privileged trigger to run after a revision has been analyzed in the given state. */
	public void addPostRevisionAnalysisTrigger(EAnalysisState state,
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		List<Class<? extends PrivilegedTriggerBase>> stateTriggers = postRevisionTriggers.computeIfAbsent(state,
				key -> new ArrayList<>());
		if (!stateTriggers.contains(triggerClass)) {
			stateTriggers.add(triggerClass);
		}
	}

	/** Applies the modifier to all created triggers. */
	public void applyModifier(ProjectConfigurationModifierBase modifier) {
		for (TriggerBuilder trigger : triggers.values()) {
			modifier.modifyTrigger(trigger);
		}
	}

	/**
	 * Checks that all created triggers can be compiled.
	 *
	 * @throws ProjectConfigurationException
	 *             if a trigger cannot be compiled
	 */
	public void checkConsistency(SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		try {
			compileTriggers(specificationLoader, globalStorageSystem);
		} catch (TriggerCompilationException e) {
			throw new ProjectConfigurationException("Inconsistent analysis configuration: " + e.getMessage(), e);
		}
	}

	/** Compiles the created triggers against the schema they will be created with. */
	private List<BlockTrigger> compileTriggers(SpecificationLoader specificationLoader,
			SchemaAwareStorageSystem globalStorageSystem) throws TriggerCompilationException {
		return new TriggerCompiler(new IndexSchema(), specificationLoader, globalStorageSystem.getSchema())
				.compile(getTriggerDescriptions());
	}

	/** Returns the names and descriptions of the created triggers. */
	private PairList<String, String> getTriggerDescriptions() {
		PairList<String, String> result = new PairList<>();
		for (Map.Entry<String, TriggerBuilder> entry : triggers.entrySet()) {
			result.add(entry.getKey(), entry.getValue().toDescription());
		}
		return result;
	}

	/**
	 * Writes the project: extends its index schema by the indexes of the triggers and the created
	 * project indexes, stores its findings schema, replaces its triggers and then creates or updates
	 * its entry in the project index.
	 */
	public void createProject(StorageLayer storageLayer, boolean assumeExisting) throws StorageException {
		IStorageSystem rawProjectStorageSystem = storageLayer.openRawProjectStorageSystem(projectId);
		IndexSchema schema = new IndexSchema();
		if (IndexSchema.hasSchema(rawProjectStorageSystem)) {
			schema = IndexSchema.load(rawProjectStorageSystem);
		}
		for (Map.Entry<String, Class<? extends IProjectIndex>> entry : projectIndexes.entrySet()) {
			schema.addEntry(entry.getKey(), new SchemaEntry(entry.getValue()));
		}
		for (TriggerBuilder trigger : triggers.values()) {
			TriggerCompiler.addProjectIndexEntries(TriggerBuilder.parseDescription(trigger.toDescription()), schema);
		}
		storageLayer.saveProjectIndexSchema(projectId, schema);

		ProjectIndex projectIndex = storageLayer.openGlobalIndex(ProjectIndex.class);
		ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(projectId);
		if (projectInfo == null || !assumeExisting) {
			projectInfo = new ProjectInfo(projectId, fullName);
			projectInfo.setCreationTimestamp(System.currentTimeMillis());
		}
		projectInfo.setAlias(alias);
		projectInfo.setDescription(description);

		PairList<String, FindingTypeDescription> findingTypes = new PairList<>();
		findingsSchema.forEach((category, findings) -> findings.forEach((name, finding) -> findingTypes
				.add(IndexFinding.makeFindingTypeId(category, name), new FindingTypeDescription(finding))));
		storageLayer.openProjectStorageSystem(projectId).openProjectIndex(FindingsSchemaIndex.class, null)
				.setValues(findingTypes);

		TriggerIndex triggerIndex = storageLayer.openProjectStorageSystem(projectId).openProjectIndex(TriggerIndex.class,
				null);
		triggerIndex.setTriggers(getTriggerDescriptions());
		triggerIndex.setPostRevisionAnalysisTriggers(postRevisionTriggers);
		// Last, as the entry lets the scheduler discover the project and cache its triggers.
		projectIndex.setProject(projectInfo);
	}
}
