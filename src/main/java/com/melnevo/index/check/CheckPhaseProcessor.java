package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Runs the global extraction phases of the enabled checks on the added and changed files, before the
 * {@link CheckProcessor} reads their values: stores the values of each file ({@link CheckPhaseResultIndex}) and by
 * value ({@link InvertedCheckPhaseResultIndex}), drops those of deleted files, and marks the other files whose checks
 * read a value that changed (as of the previous revision) for analysis by the checks again
 * ({@link CheckResultInvalidationIndex}).
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class CheckPhaseProcessor extends CheckProcessorBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The values of the phases by file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckPhaseResultIndex resultIndex;

	/** The values of the phases by value. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private InvertedCheckPhaseResultIndex invertedResultIndex;

	/** The phase results that the checks read for each file in the previous revision. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private CheckPhaseResultDependencyIndex dependencyIndex;

	/** The files to analyze again. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CheckResultInvalidationIndex invalidationIndex;

	/** The ids of the enabled checks, whose phases run. */
	@StepParameter(value = CheckProcessor.ENABLED_CHECKS_PARAMETER, optional = true)
	private final List<String> enabledChecks = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<String> paths = new ArrayList<>(contentDelta.getAddedOrChangedKeysAsStrings());
		List<TokenElementInfo> elements = contentIndex.getValues(paths);
		paths.addAll(contentDelta.getDeletedKeysAsStrings());

		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<ELanguage>> phases = getPhaseLanguages();
		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, List<RawExtractedValue<?>>> values = extract(phases,
				elements);
		Set<String> changedResults = new HashSet<>();
		for (Class<? extends IGlobalExtractionPhase<?, ?>> phase : phases.keySet()) {
			update(phase, paths, values.getOrDefault(phase, List.of()), changedResults);
		}

		List<String> dependentFiles = dependencyIndex.getFilesDependingOnAny(changedResults);
		dependentFiles.removeAll(paths);
		invalidationIndex.invalidate(dependentFiles);
	}

	/** Returns the phases of the enabled checks, each with the languages of its checks that it extracts from. */
	private Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<ELanguage>> getPhaseLanguages() {
		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<ELanguage>> phases = new LinkedHashMap<>();
		for (CheckInfo check : CheckRegistry.getInstance().getChecks()) {
			if (enabledChecks.contains(check.getId())) {
				for (Class<? extends IGlobalExtractionPhase<?, ?>> phase : check.getPhases()) {
					phases.computeIfAbsent(phase, key -> EnumSet.noneOf(ELanguage.class))
							.addAll(check.getSupportedLanguages());
				}
			}
		}
		return phases;
	}

	/** Runs the phases on the files of their languages and returns the values found by phase. */
	private Map<Class<? extends IGlobalExtractionPhase<?, ?>>, List<RawExtractedValue<?>>> extract(
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<ELanguage>> phases,
			List<TokenElementInfo> elements) {
		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, List<RawExtractedValue<?>>> result = new HashMap<>();
		Map<Class<? extends IGlobalExtractionPhase<?, ?>>, IGlobalExtractionPhase<?, ?>> instances = new HashMap<>();
		TokenElementContext context = new TokenElementContext(getLogger());
		for (TokenElementInfo element : elements) {
			if (element == null || element.isFilteredCompletely()) {
				continue;
			}
			context.reset(element);
			for (Map.Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<ELanguage>> phase : phases.entrySet()) {
				List<RawExtractedValue<?>> values = result.computeIfAbsent(phase.getKey(), key -> new ArrayList<>());
				IGlobalExtractionPhase<?, ?> instance = instances.computeIfAbsent(phase.getKey(),
						CheckPhaseProcessor::instantiate);
				if (!phase.getValue().contains(element.getLanguage())
						|| !instance.getLanguages().contains(element.getLanguage())) {
					continue;
				}
				try {
					if (!context.hasAbstractSyntaxTree()) {
						createUnfilteredAbstractSyntaxTree(context);
					}
					for (IExtractedValue<?> value : instance.extract(context)) {
						values.add(new RawExtractedValue<>(value.getUniformPath(), value.getValue(),
								(Serializable) value.getAdditionalInformation()));
					}
				} catch (SolmeRioException | CheckException e) {
					LOGGER.error("Could not run phase " + phase.getKey().getSimpleName() + " on " + element, e);
				}
			}
		}
		return result;
	}

	/** Creates an instance of the phase with its no-argument constructor. */
	private static IGlobalExtractionPhase<?, ?> instantiate(Class<? extends IGlobalExtractionPhase<?, ?>> phase) {
		try {
			return phase.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot instantiate phase " + phase.getName(), e);
		}
	}

	/**
	 * Replaces the values of the phase for the paths by the new values in both indexes and adds the results that
	 * changed ("Phase#value" and "Phase") to the given set.
	 */
	private void update(Class<? extends IGlobalExtractionPhase<?, ?>> phase, List<String> paths,
			List<RawExtractedValue<?>> newValues, Set<String> changedResults) throws StorageException {
		String phaseName = phase.getSimpleName();
		ListMap<String, RawExtractedValue<?>> oldByValue = group(resultIndex.getRawValues(phaseName, paths),
				RawExtractedValue::getValue);
		ListMap<String, RawExtractedValue<?>> newByValue = group(newValues, RawExtractedValue::getValue);
		PairList<String, List<? extends IExtractedValue<?>>> newByPath = new PairList<>();
		group(newValues, RawExtractedValue::getUniformPath).entrySet()
				.forEach(entry -> newByPath.add(entry.getKey(), entry.getValue()));
		resultIndex.remove(paths, List.of(phase));
		resultIndex.storeValues(Map.of(phase, newByPath));

		Set<String> values = new TreeSet<>(oldByValue.getKeys());
		values.addAll(newByValue.getKeys());
		values.removeIf(value -> describe(oldByValue.getCollectionOrEmpty(value))
				.equals(describe(newByValue.getCollectionOrEmpty(value))));
		List<String> changedValues = new ArrayList<>(values);
		List<List<RawExtractedValue<?>>> stored = invertedResultIndex.getRawValues(phaseName, changedValues);
		Map<String, List<RawExtractedValue<?>>> updated = new HashMap<>();
		List<String> removed = new ArrayList<>();
		for (int i = 0; i < changedValues.size(); i++) {
			String value = changedValues.get(i);
			List<RawExtractedValue<?>> entries = new ArrayList<>(stored.get(i));
			entries.removeIf(entry -> paths.contains(entry.getUniformPath()));
			entries.addAll(newByValue.getCollectionOrEmpty(value));
			if (entries.isEmpty()) {
				removed.add(value);
			} else {
				updated.put(value, entries);
			}
			changedResults.add(phaseName);
			changedResults.add(phaseName + "#" + value);
		}
		invertedResultIndex.insertRawValues(phaseName, updated);
		invertedResultIndex.removeKeyParts(phaseName, removed);
	}

	/** Returns the values by the given key of each. */
	private static ListMap<String, RawExtractedValue<?>> group(List<RawExtractedValue<?>> values,
			Function<RawExtractedValue<?>, String> key) {
		ListMap<String, RawExtractedValue<?>> result = new ListMap<>();
		values.forEach(value -> result.add(key.apply(value), value));
		return result;
	}

	/** Returns the paths and additional information of the values (of one value), sorted, to compare them. */
	private static Set<String> describe(List<RawExtractedValue<?>> values) {
		Set<String> result = new TreeSet<>();
		for (RawExtractedValue<?> value : values) {
			Serializable information = value.getAdditionalInformation();
			result.add(value.getUniformPath() + "\n" + (information == null ? ""
					: Base64.getEncoder().encodeToString(SerializationUtils.serialize(information))));
		}
		return result;
	}
}
