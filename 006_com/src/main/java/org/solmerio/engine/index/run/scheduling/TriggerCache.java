package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Caches triggers and manages them for the scheduler.
 */
public class TriggerCache {

	/** Logger used to write out warnings and errors. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** All available periodic triggers. */
	private final List<BlockTrigger> periodicTriggers = new ArrayList<>();

	/** All available external data triggers. */
	private final List<BlockTrigger> externalDataTriggers = new ArrayList<>();

	/** Contains all triggers by trigger name. */
	private final Map<String, ITrigger> triggersByName = new HashMap<>();

	/**
	 * Contains all triggers by their expected delta stores.
	 */
	private final ListMap<String, BlockTrigger> triggersByDelta = new ListMap<>();

	/** Constructor. Loads the triggers from the triggers index in the corresponding project index. */
	public TriggerCache(String projectId, StorageLayer storageLayer, SpecificationLoader specificationLoader)
			throws StorageException, TriggerCompilationException {

		// The maintenance project loads no triggers, so all lists stay empty and only privileged
		// triggers can be resolved.
		if (!SchedulingConstants.isMaintenance(projectId)) {
			loadTriggers(projectId,
					storageLayer.openProjectStorageSystem(projectId), specificationLoader,
					storageLayer.openGlobalStorageSystem());
		}
	}

	/** Retrieves a trigger by name from the {@link #triggersByName} map. */
	public ITrigger getTrigger(ScheduledJob scheduledJob) throws TriggerCompilationException {
		return getTrigger(scheduledJob.getJob());
	}

	/** Retrieves a trigger by name from the {@link #triggersByName} map. */
	public ITrigger getTrigger(JobDescriptor job) throws TriggerCompilationException {
		String triggerName = job.getTriggerName();
		ITrigger trigger = triggersByName.get(triggerName);
		// Privileged triggers are not stored in the trigger index; they are created on first use
		// and cached by name.
		if (trigger == null && job.getTriggerType() == ETriggerType.PRIVILEGED) {
			trigger = PrivilegedTriggerBase.createTrigger(triggerName);
			triggersByName.put(triggerName, trigger);
		}

		if (trigger == null) {
			// Any unknown non-privileged trigger name is treated as a fatal assertion failure.
			CCSMAssert.fail("Fatal error. Trigger " + triggerName + " in project " + job.getProjectName()
					+ " was null for job: " + job);
		}
		return trigger;
	}

	/** Loads the triggers for our project from the trigger index. */
	private void loadTriggers(String project, SchemaAwareStorageSystem projectStorageSystem,
			SpecificationLoader specificationLoader, SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException {
		PairList<String, String> triggerDescriptions = projectStorageSystem
				.openProjectIndex(TriggerIndex.class, null).getAllEntries();
		Optional<String> errorMessage = getEmptyTriggerErrorMessage(project,
				triggerDescriptions);
		// A single empty name or description aborts loading for the whole project, leaving the
		// cache empty apart from privileged triggers.
		if (errorMessage.isPresent()) {
			LOGGER.error(errorMessage.get());
			return;
		}

		List<BlockTrigger> triggers = new TriggerCompiler(projectStorageSystem.getSchema(), specificationLoader,
				globalStorageSystem.getSchema()).compile(triggerDescriptions);

		for (BlockTrigger trigger : triggers) {

			// Trigger names are used as keys, so a later trigger with the same name replaces an
			// earlier one.
			triggersByName.put(trigger.getName(), trigger);

			for (String delta : trigger.getExpectedDeltaStoreNames()) {
				// A trigger is listed once under each delta store it expects.
				triggersByDelta.add(delta, trigger);
			}

			// A trigger can be both periodic and external, and then appears in both lists.
			if (trigger.isPeriodic()) {
				periodicTriggers.add(trigger);
			}

			if (trigger.isExternalDataTrigger()) {
				externalDataTriggers.add(trigger);
			}
		}
	}

	/**
	 * Returns an error message for every empty description or name in the trigger descriptions. Returns empty Optional
	 * if everything is fine.
	 */
	private static Optional<String> getEmptyTriggerErrorMessage(String project,
			PairList<String, String> triggerDescriptions) {
		List<String> errors = new ArrayList<>();
		for (Pair<String, String> triggerDescription : triggerDescriptions) {
			String name = triggerDescription.getFirst();
			String description = triggerDescription.getSecond();
			// Both fields empty are reported as one combined error, not as two separate errors.
			if (StringUtils.isEmpty(name) && StringUtils.isEmpty(description)) {
				errors.add("Fatal: Empty name and empty description");
			} else if (StringUtils.isEmpty(name)) {
				errors.add("Empty name for description: " + description);
			} else if (StringUtils.isEmpty(description)) {
				errors.add("Empty description for trigger: " + name);
			}
		}

		if (errors.isEmpty()) {
			return Optional.empty();
		}

		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("Empty triggers for " + project + ":");

		for (String error : errors) {
			errorMessage.append("\n" + error);
		}

		return Optional.of(errorMessage.toString());
	}

	/** Returns the list of triggers configured as periodic in this project's configuration. */
	public List<BlockTrigger> getPeriodicTriggers() {
		// The internal list is returned, so changes by callers alter the cache.
		return periodicTriggers;
	}

	/** Returns the list of triggers working on externally imported data. */
	public List<BlockTrigger> getExternalDataTriggers() {
		// The internal list is returned, so changes by callers alter the cache.
		return externalDataTriggers;
	}

	/**
	 * Returns a set of all delta stores consumed by at least one block trigger.
	 */
	public Set<String> getAllDeltaStores() {
		return triggersByDelta.getKeys();
	}

	/**
	 * Returns the list of triggers consuming the given delta store.
	 */
	public List<BlockTrigger> getTriggersConsumingDelta(String storeName) {
		return triggersByDelta.getCollectionOrEmpty(storeName);
	}
}
