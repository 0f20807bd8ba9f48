package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.CheckInstance;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.typetracker.ITypeTracker;
import eu.galriro.check.framework.typetracker.TypeTrackerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.NoOpLogger;

/**
 * Runs a check on a source text the way the check processor does: the check comes from the {@link CheckRegistry}, gets
 * a {@link CheckContext} reset to the file, with the syntax tree and type resolution it asks for and the values of
 * its extraction phases (extracted from the same file), and its findings are read from the context.
 */
final class CheckRunner {

	/** No instances. */
	private CheckRunner() {
	}

	/**
	 * Runs the check with the given name on the text and returns its findings as "line: message" (the first line of
	 * each finding in the unfiltered text).
	 */
	static List<String> run(String checkName, ELanguage language, String uniformPath, String text) throws Exception {
		return run(checkName, Map.of(), language, uniformPath, text);
	}

	/** Runs the check with the given option values (by option name), see {@link #run(String, ELanguage, String, String)}. */
	static List<String> run(String checkName, Map<String, Object> options, ELanguage language, String uniformPath,
			String text) throws Exception {
		Collection<CheckInstance> checks = CheckRegistry.getInstance().instantiateChecks(List.of(checkName));
		CheckInstance check = checks.iterator().next();
		for (Map.Entry<String, Object> option : options.entrySet()) {
			check.setOptionValue(option.getKey(), option.getValue());
		}
		CheckInfo checkInfo = check.getCheckInfo();
		InvertedCheckPhaseResultIndex invertedIndex = new InvertedCheckPhaseResultIndex(new InMemoryStore());
		try (CheckContext context = new CheckContext(new CheckPhaseResultIndex(new InMemoryStore()), invertedIndex)) {
			check.initializeAndSetContext(context);
			context.reset(new TokenElementInfo(uniformPath, language, text, List.of()));
			context.setFileMetadata(List.of());
			context.setCheckInfo(checkInfo);
			prepare(context, checkInfo);
			storePhaseValues(context, checkInfo, invertedIndex);
			check.execute();

			List<String> result = new ArrayList<>();
			for (IndexFinding finding : context.getUniformPathToFindings().getCollectionOrEmpty(uniformPath)) {
				result.add(((TextRegionLocation) finding.getLocation()).getRawStartLine() + ": " + finding.getMessage());
			}
			return result;
		}
	}

	/** Prepares the syntax tree and type resolution that the check asks for. */
	private static void prepare(CheckContext context, CheckInfo checkInfo) throws SolmeRioException {
		if (checkInfo.getParameters().contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)
				|| checkInfo.getParameters().contains(ECheckParameter.TYPE_RESOLUTION) || !checkInfo.getPhases()
						.isEmpty()) {
			CheckProcessorBase.createUnfilteredAbstractSyntaxTree(context);
		}
		if (checkInfo.getParameters().contains(ECheckParameter.TYPE_RESOLUTION)
				&& TypeTrackerFactory.supportsLanguage(context.getLanguage())) {
			ITypeTracker tracker = TypeTrackerFactory.createTypeTracker(context.getLanguage());
			ITypeResolution typeResolution = tracker.createTypeResolution(context.getAbstractSyntaxTree(),
					new NoOpLogger());
			context.setTypeResolution(typeResolution);
			context.setUnfilteredTypeResolution(
					tracker.createTypeResolution(context.getUnfilteredAbstractSyntaxTree(), new NoOpLogger()));
			if (PreprocessorFactory.createSimplePreprocessor(context.getLanguage()).isPresent()) {
				context.setPreprocessedFilteredTypeResolution(tracker.createTypeResolution(
						context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED), new NoOpLogger()));
			} else {
				context.setPreprocessedFilteredTypeResolution(typeResolution);
			}
		}
	}

	/** Extracts the values of the check's phases from the file and stores them by value in the inverted index. */
	private static void storePhaseValues(CheckContext context, CheckInfo checkInfo,
			InvertedCheckPhaseResultIndex invertedIndex) throws Exception {
		for (Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass : checkInfo.getPhases()) {
			IGlobalExtractionPhase<?, ?> phase = phaseClass.getDeclaredConstructor().newInstance();
			Map<String, List<RawExtractedValue<?>>> byValue = new LinkedHashMap<>();
			for (IExtractedValue<?> value : phase.extract(context)) {
				byValue.computeIfAbsent(value.getValue(), key -> new ArrayList<>())
						.add(new RawExtractedValue<>(value.getUniformPath(), value.getValue(),
								(Serializable) value.getAdditionalInformation()));
			}
			invertedIndex.insertRawValues(phaseClass.getSimpleName(), byValue);
		}
	}
}
