package org.solmerio.engine.index.core.trigger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.configuration.project.TriggerBuilder.TriggerDescription;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Compiles the trigger descriptions of a project (see {@link TriggerBuilder}) into
 * {@link BlockTrigger}s and computes which stores each trigger writes transitively (itself and
 * through the triggers consuming its output).
 */
public class TriggerCompiler {

	/** The processor attributes that access project indexes. */
	private static final Set<String> PROJECT_INDEX_ATTRIBUTES = new HashSet<>(
			Arrays.asList("r-index", "rw-index", "r-prev-index", "r-all-parent-indexes"));

	/** The index schema of the project. */
	private final IndexSchema projectSchema;

	/** Loads block classes that are processors. */
	private final SpecificationLoader specificationLoader;

	/** The index schema of the global storage system. */
	private final IndexSchema globalSchema;

	/** Constructor. */
	public TriggerCompiler(IndexSchema projectSchema, SpecificationLoader specificationLoader,
			IndexSchema globalSchema) {
		this.projectSchema = projectSchema;
		this.specificationLoader = specificationLoader;
		this.globalSchema = globalSchema;
	}

	/**
	 * Compiles the given trigger names and descriptions.
	 *
	 * @throws TriggerCompilationException
	 *             if a description is invalid or names an unknown block class
	 */
	public List<BlockTrigger> compile(PairList<String, String> namesAndDescriptions)
			throws TriggerCompilationException {
		List<BlockTrigger> triggers = new ArrayList<>();
		for (int i = 0; i < namesAndDescriptions.size(); i++) {
			triggers.add(compile(namesAndDescriptions.getFirst(i), namesAndDescriptions.getSecond(i)));
		}
		computeTransitiveWriteStores(triggers);
		return triggers;
	}

	/** Compiles a single trigger. */
	private BlockTrigger compile(String name, String descriptionText) throws TriggerCompilationException {
		TriggerDescription description;
		try {
			description = TriggerBuilder.parseDescription(descriptionText);
		} catch (IllegalArgumentException e) {
			throw new TriggerCompilationException("Trigger " + name + ": " + e.getMessage(), e);
		}
		if (description.blockClass == null) {
			throw new TriggerCompilationException("Trigger " + name + " names no block class");
		}
		Class<?> blockClass;
		try {
			blockClass = Class.forName(description.blockClass, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new TriggerCompilationException("Block class of trigger " + name + " not found: "
					+ description.blockClass, e);
		}
		if (!AnalysisStepBase.class.isAssignableFrom(blockClass)) {
			try {
				specificationLoader.getProcessorClass(description.blockClass);
			} catch (org.solmerio.engine.core.driver.error.DriverException e) {
				throw new TriggerCompilationException("Trigger " + name + ": " + e.getMessage(), e);
			}
		}
		BlockTrigger trigger = new BlockTrigger(name, description, blockClass);
		checkStoresKnown(trigger);
		return trigger;
	}

	/**
	 * Checks that stores the trigger reads from the global schema exist there. Project stores are
	 * created with the project, so they are not checked.
	 */
	private void checkStoresKnown(BlockTrigger trigger) throws TriggerCompilationException {
		if (globalSchema == null || projectSchema == null) {
			return;
		}
		for (String store : trigger.getWriteStores()) {
			if (globalSchema.getEntry(store) != null && projectSchema.getEntry(store) == null) {
				throw new TriggerCompilationException("Trigger " + trigger.getName()
						+ " may not write the global store " + store);
			}
		}
	}

	/** Sets the transitively written stores of all triggers. */
	private static void computeTransitiveWriteStores(List<BlockTrigger> triggers) {
		for (BlockTrigger trigger : triggers) {
			Set<String> written = new LinkedHashSet<>(trigger.getWriteStores());
			Set<BlockTrigger> visited = new HashSet<>();
			Deque<BlockTrigger> queue = new ArrayDeque<>();
			queue.add(trigger);
			while (!queue.isEmpty()) {
				BlockTrigger current = queue.poll();
				if (!visited.add(current)) {
					continue;
				}
				written.addAll(current.getWriteStores());
				for (BlockTrigger consumer : triggers) {
					for (String store : current.getWriteStores()) {
						if (consumer.getExpectedDeltaStoreNames().contains(store)) {
							queue.add(consumer);
						}
					}
				}
			}
			trigger.addTransitiveWriteStores(written);
		}
	}

	/**
	 * Adds schema entries for the project indexes accessed by the block of the given description
	 * (with their store names after renaming) to the schema, unless the store has one already.
	 */
	@SuppressWarnings("unchecked")
	public static void addProjectIndexEntries(TriggerDescription description, IndexSchema schema) {
		Class<?> blockClass;
		try {
			blockClass = Class.forName(description.blockClass, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			return;
		}
		BlockTrigger trigger = new BlockTrigger(description.blockClass, description, blockClass);
		for (Field field : BlockTrigger.getAllFields(blockClass)) {
			String storeName = null;
			IndexAccess access = field.getAnnotation(IndexAccess.class);
			ASolmeRioFieldParameter parameter = field.getAnnotation(ASolmeRioFieldParameter.class);
			if (access != null) {
				storeName = trigger.getStoreName(field, access);
			} else if (parameter != null && PROJECT_INDEX_ATTRIBUTES.contains(parameter.attribute())) {
				String parameterName = parameter.parameter().isEmpty() ? field.getName() : parameter.parameter();
				storeName = trigger.resolveStoreName(parameterName);
			}
			Class<?> indexClass = BlockTrigger.getIndexClass(field);
			if (storeName != null && IProjectIndex.class.isAssignableFrom(indexClass)
					&& schema.getEntry(storeName) == null) {
				schema.addEntry(storeName, new SchemaEntry((Class<? extends IStorageIndex>) indexClass));
			}
		}
		for (Method method : blockClass.getMethods()) {
			ASolmeRioParameter parameter = method.getAnnotation(ASolmeRioParameter.class);
			for (Parameter argument : parameter == null ? new Parameter[0] : method.getParameters()) {
				ASolmeRioAttribute attribute = argument.getAnnotation(ASolmeRioAttribute.class);
				String storeName = trigger.resolveStoreName(parameter.name());
				if (attribute != null && PROJECT_INDEX_ATTRIBUTES.contains(attribute.name())
						&& IProjectIndex.class.isAssignableFrom(argument.getType()) && schema.getEntry(storeName) == null) {
					schema.addEntry(storeName, new SchemaEntry((Class<? extends IStorageIndex>) argument.getType()));
				}
			}
		}
	}
}
