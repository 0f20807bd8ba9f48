package org.solmerio.engine.index.core.trigger;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.precommit.PreCommitUploadChangeRetriever;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;

import eu.galriro.check.framework.scanner.ELanguage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.configuration.project.TriggerBuilder.TriggerDescription;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A trigger compiled from a trigger description: a block (an analysis step or processor class)
 * with its parameters. The stores the block reads and writes are derived from the annotations of
 * the block class; the stores written by the triggers that consume this trigger's output are set
 * by the {@link TriggerCompiler}.
 */
public class BlockTrigger implements ITrigger {

	/** The largest number of keys in a delta written as one piece. */
	public static final int MAX_OUTPUT_DELTA_SIZE = 10_000;

	/** Parameter that marks a trigger working on externally imported data (attribute "enabled"). */
	public static final String EXTERNAL_DATA_PARAMETER = "external-data-trigger";

	/** Processor attributes that read an index of the current revision. */
	private static final Set<String> READ_ATTRIBUTES = new LinkedHashSet<>(Arrays.asList("r-index"));

	/** Processor attributes that write an index. */
	private static final Set<String> WRITE_ATTRIBUTES = new LinkedHashSet<>(Arrays.asList("rw-index", "raw-store"));

	/** Processor attributes that read an index of earlier revisions. */
	private static final Set<String> PREVIOUS_ATTRIBUTES = new LinkedHashSet<>(
			Arrays.asList("r-prev-index", "r-all-parent-indexes"));

	/** Processor attribute that receives the delta of an index. */
	private static final String DELTA_ATTRIBUTE = "delta";

	/** The name of the trigger. */
	private final String name;

	/** The description the trigger was compiled from. */
	private final TriggerDescription description;

	/** The block class. */
	private final Class<?> blockClass;

	/** The stores read in the current revision. */
	private final Set<String> readStores = new LinkedHashSet<>();

	/** The stores written. */
	private final Set<String> writeStores = new LinkedHashSet<>();

	/** The stores read in earlier revisions. */
	private final Set<String> readOnlyPreviousStores = new LinkedHashSet<>();

	/** The stores whose deltas start this trigger. */
	private final Set<String> expectedDeltaStores = new LinkedHashSet<>();

	/** The stores written by this trigger and the triggers consuming its output. */
	private final Set<String> transitiveWriteStores = new LinkedHashSet<>();

	/** The delay before a failed job is run again. */
	private int rescheduleDelaySeconds = 0;

	/** The time before which no job of the trigger is run (the delay after the time it was set). */
	private long rescheduleDueTimeMillis = 0;

	/** Constructor. Derives the accessed stores from the annotations of the block class. */
	/* package */ BlockTrigger(String name, TriggerDescription description, Class<?> blockClass) {
		this.name = name;
		this.description = description;
		this.blockClass = blockClass;
		collectStepAccesses();
		collectProcessorAccesses();
		description.startingDeltas.keySet().forEach(indexName -> expectedDeltaStores.add(resolveStoreName(indexName)));
		transitiveWriteStores.addAll(writeStores);
	}

	/** Returns the store name for the given index name after applying the renamings. */
	public String resolveStoreName(String indexName) {
		return description.indexRenames.getOrDefault(indexName, indexName);
	}

	/** Returns the name the index of the given class (or element class of a list) is stored under by default. */
	public static String getDefaultIndexName(Class<?> indexClass) {
		Index index = indexClass.getAnnotation(Index.class);
		if (index == null) {
			return null;
		}
		return index.name();
	}

	/** Returns the index class of the field (the element type for list fields). */
	public static Class<?> getIndexClass(Field field) {
		if (List.class.isAssignableFrom(field.getType())) {
			Type type = field.getGenericType();
			if (type instanceof ParameterizedType) {
				Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (argument instanceof Class) {
					return (Class<?>) argument;
				}
			}
			return Object.class;
		}
		if (field.getType().isArray()) {
			return field.getType().getComponentType();
		}
		return field.getType();
	}

	/** Returns the store accessed by the field annotated with {@link IndexAccess}. */
	public String getStoreName(Field field, IndexAccess access) {
		String indexName = access.indexName();
		if (indexName.isEmpty()) {
			indexName = getDefaultIndexName(getIndexClass(field));
		}
		if (indexName == null) {
			return null;
		}
		return resolveStoreName(indexName);
	}

	/** Returns the store whose delta is read by the field annotated with {@link DeltaSource}. */
	public String getStoreName(DeltaSource source) {
		String indexName = source.indexName();
		if (indexName.isEmpty()) {
			indexName = getDefaultIndexName(source.value());
		}
		if (indexName == null) {
			return null;
		}
		return resolveStoreName(indexName);
	}

	/** Collects the stores accessed by annotated fields of an analysis step. */
	private void collectStepAccesses() {
		for (Field field : getAllFields(blockClass)) {
			IndexAccess access = field.getAnnotation(IndexAccess.class);
			if (access != null) {
				String storeName = getStoreName(field, access);
				if (storeName == null) {
					continue;
				}
				if (access.value() == EIndexAccessMode.READ_ONLY) {
					readStores.add(storeName);
				} else if (access.value() == EIndexAccessMode.READ_WRITE) {
					readStores.add(storeName);
					writeStores.add(storeName);
				} else {
					readOnlyPreviousStores.add(storeName);
				}
			}
			DeltaSource source = field.getAnnotation(DeltaSource.class);
			if (source != null && getStoreName(source) != null) {
				expectedDeltaStores.add(getStoreName(source));
			}
		}
	}

	/** Collects the stores accessed by the parameters of a processor. */
	private void collectProcessorAccesses() {
		for (Field field : getAllFields(blockClass)) {
			ASolmeRioFieldParameter parameter = field.getAnnotation(ASolmeRioFieldParameter.class);
			if (parameter != null) {
				String parameterName = parameter.parameter().isEmpty() ? field.getName() : parameter.parameter();
				addProcessorAccess(resolveStoreName(parameterName), parameter.attribute());
			}
		}
		for (Method method : blockClass.getMethods()) {
			ASolmeRioParameter parameter = method.getAnnotation(ASolmeRioParameter.class);
			if (parameter == null) {
				continue;
			}
			for (Parameter argument : method.getParameters()) {
				ASolmeRioAttribute attribute = argument.getAnnotation(ASolmeRioAttribute.class);
				if (attribute != null) {
					addProcessorAccess(resolveStoreName(parameter.name()), attribute.name());
				}
			}
		}
	}

	/** Records the access of a processor attribute to the given store. */
	private void addProcessorAccess(String storeName, String attribute) {
		if (READ_ATTRIBUTES.contains(attribute)) {
			readStores.add(storeName);
		} else if (WRITE_ATTRIBUTES.contains(attribute)) {
			readStores.add(storeName);
			writeStores.add(storeName);
		} else if (PREVIOUS_ATTRIBUTES.contains(attribute)) {
			readOnlyPreviousStores.add(storeName);
		} else if (DELTA_ATTRIBUTE.equals(attribute)) {
			expectedDeltaStores.add(storeName);
		}
	}

	/** Returns the fields of the class and its superclasses. */
	public static List<Field> getAllFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
			fields.addAll(Arrays.asList(current.getDeclaredFields()));
		}
		return fields;
	}

	/** Adds stores written by triggers consuming the output of this one. */
	/* package */ void addTransitiveWriteStores(Set<String> stores) {
		transitiveWriteStores.addAll(stores);
	}

	/** Returns the name of the trigger. */
	public String getName() {
		return name;
	}

	/** Returns the description the trigger was compiled from. */
	public TriggerDescription getDescription() {
		return description;
	}

	/** Returns the block class. */
	public Class<?> getBlockClass() {
		return blockClass;
	}

	/** Returns the occurrences (attribute maps) of the given parameter; empty if it is not set. */
	public List<Map<String, String>> getParameterOccurrences(String parameter) {
		return description.parameters.getOrDefault(parameter, Collections.emptyList());
	}

	/** Returns the value of the given attribute of the first occurrence of the parameter, or null. */
	public String getParameterValue(String parameter, String attribute) {
		List<Map<String, String>> occurrences = getParameterOccurrences(parameter);
		if (occurrences.isEmpty()) {
			return null;
		}
		return occurrences.get(0).get(attribute);
	}

	/** Returns the stores whose deltas start this trigger. */
	public Set<String> getExpectedDeltaStoreNames() {
		return expectedDeltaStores;
	}

	/**
	 * Returns whether the delta (by its id) of the store starts the trigger: always, unless the description names the
	 * languages of the store's elements that start it, one of which an added or changed key must have.
	 */
	public boolean isStartedBy(String store, DeltaIndex deltaIndex, long deltaId) throws StorageException {
		return getStartingLanguages(store).isEmpty() || deltaIndex.getDeltas(List.of(deltaId)).get(0)
				.getAddedOrChangedKeysAsStrings().stream().anyMatch(key -> isStartedByKey(store, key));
	}

	/** Returns whether the key of the store is of a language whose change starts the trigger (any if none is named). */
	public boolean isStartedByKey(String store, String key) {
		Set<ELanguage> languages = getStartingLanguages(store);
		return languages.isEmpty() || languages.contains(ELanguage.fromPath(key));
	}

	/** Returns the languages of the store's elements whose change starts the trigger, as the description names them. */
	private Set<ELanguage> getStartingLanguages(String store) {
		for (Map.Entry<String, Set<ELanguage>> entry : description.startingDeltas.entrySet()) {
			if (resolveStoreName(entry.getKey()).equals(store)) {
				return entry.getValue();
			}
		}
		return Collections.emptySet();
	}

	/** Returns whether the trigger is run on externally imported data instead of commits. */
	public boolean isExternalDataTrigger() {
		return Boolean.parseBoolean(getParameterValue(EXTERNAL_DATA_PARAMETER, "enabled"));
	}

	/** Returns whether the trigger's results are affected by a rollback of the project. */
	public boolean isRollbackRelevant() {
		return !hasHint(EAnalysisStepParameter.IGNORE_FOR_ROLLBACK);
	}

	/** Returns whether the block class has the given hint. */
	private boolean hasHint(EAnalysisStepParameter hint) {
		AnalysisStep step = blockClass.getAnnotation(AnalysisStep.class);
		return step != null && Arrays.asList(step.hints()).contains(hint);
	}

	/**
	 * Returns the period of a periodic trigger in seconds, given how often it has run: the
	 * parameter {@link PeriodicAnalysisStepBase#PERIOD_PARAMETER} or the default period.
	 */
	public int getPeriodSeconds(int executionCount) {
		String value = getParameterValue(PeriodicAnalysisStepBase.PERIOD_PARAMETER, "value");
		if (value != null) {
			try {
				return Math.max(1, Integer.parseInt(value.trim()));
			} catch (NumberFormatException e) {
				// fall back to the default period
			}
		}
		return PeriodicAnalysisStepBase.DEFAULT_PERIOD_SECONDS;
	}

	/** Returns the largest number of keys of a delta written as one piece. */
	public int getMaxOutputDeltaSize() {
		return MAX_OUTPUT_DELTA_SIZE;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return description.concurrency;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRunToExhaustion() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isMergeInputDeltas() {
		return hasHint(EAnalysisStepParameter.MERGE_INPUT_DELTAS);
	}

	/**
	 * Periodic steps and change retrievers (which report the repository's next commit) are periodic, as are the
	 * retrievers of uploads, which the upload services also start by name.
	 */
	@Override
	public boolean isPeriodic() {
		return PeriodicAnalysisStepBase.class.isAssignableFrom(blockClass)
				|| RepositoryChangeRetrieverBase.class.isAssignableFrom(blockClass)
				|| ExternalUploadChangeRetrieverBase.class.isAssignableFrom(blockClass)
				|| blockClass == ElementReviewChangeRetriever.class || blockClass == PreCommitUploadChangeRetriever.class;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRescheduleOnError() {
		return isPeriodic();
	}

	/** {@inheritDoc} */
	@Override
	public int getRescheduleDelaySeconds() {
		return rescheduleDelaySeconds;
	}

	/** {@inheritDoc} */
	@Override
	public void setRescheduleDelaySeconds(int seconds) {
		rescheduleDelaySeconds = seconds;
		rescheduleDueTimeMillis = System.currentTimeMillis() + seconds * 1000L;
	}

	/** {@inheritDoc} */
	@Override
	public long getRescheduleDueTimeMillis() {
		return rescheduleDueTimeMillis;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadStores() {
		return readStores;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getReadOnlyPreviousStores() {
		return readOnlyPreviousStores;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getWriteStores() {
		return writeStores;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getTransitiveWriteStores() {
		return transitiveWriteStores;
	}

	/** Returns the transitively written stores: reads of them must wait until they are written. */
	@Override
	public Set<String> getTransitiveWriteBlockingReadStores() {
		return transitiveWriteStores;
	}

	/** Returns the written stores that this trigger also reads in earlier revisions. */
	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		Set<String> result = new LinkedHashSet<>(writeStores);
		result.retainAll(readOnlyPreviousStores);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.NONE;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return description.cost;
	}

	/** {@inheritDoc} */
	@Override
	public int getExpectedOverallCost() {
		return getExpectedCost().getCost();
	}

	/** Jobs of triggers that a rollback does not affect are kept. */
	@Override
	public boolean preserveInCaseOfRollback() {
		return !isRollbackRelevant();
	}
}
