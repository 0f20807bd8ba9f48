/*
 * Mirrors the delta of a binary file index into the token element, resource type, model info and
 * data dictionary indexes, in two passes: first model files, then data dictionary files. Each pass
 * first removes deleted keys from its output indexes, then writes a placeholder token element with
 * no tokens for every added or changed key, plus the loaded model or parsed dictionary in its
 * dedicated index. Both passes read the index and delta stored by setBinaryElementData, so that
 * setter must run before process. Only the model pass records an extended resource type.
 */
package com.melnevo.index.simulink.content;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.dependencies.simulink.SimulinkParsingAndDependencyUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;

/** Synchronizes Matlab Simulink binary elements and generates token elements as fallback. */
@ASolmeRioProcessor(description = "Synchronizes Matlab Simulink files from the binary element index to the "
        + "source code index and performs basic content preprocessing.")
public class SimulinkFileSynchronizer extends SolmeRioProcessorBase {

	/** The input data */
	private BinaryElementIndex binaryElementIndex;

	/** The delta on the input data. */
	private KeyDelta binaryElementDelta;

	/** The output index for the processed Simulink files */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index", description = "The output index.")
	public BasicTokenElementIndex basicTokenElementIndex;

	/** The index holding info about the different resource types */
	@ASolmeRioFieldParameter(parameter = "ext-resource-type", attribute = "rw-index", description = "Extended resource type.")
	public ExtendedResourceTypeIndex extendedResourceTypeIndex;

	/** The index holding Simulink model info */
	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "rw-index", description = "Simulink model info.")
	public SimulinkModelInfoIndex modelInfoIndex;

	/** The index holding Simulink data dictionaries (SLDDs) */
	@ASolmeRioFieldParameter(parameter = "simulink-data-dict", attribute = "rw-index", description = "Simulink data dictionary.")
	public SimulinkDataDictionaryIndex dataDictionaryIndex;

	/**
	 * Stores the input index and its delta; process dereferences both fields, so without this call
	 * it fails with a NullPointerException.
	 */
	@ASolmeRioParameter(name = "binary-content", minOccurrences = 1, maxOccurrences = 1, description = "The input data.")
	public void setBinaryElementData(
			@ASolmeRioAttribute(name = "r-index", description = "The index.") BinaryElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		binaryElementIndex = index;
		binaryElementDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		// The two filters select disjoint suffixes, so each key is handled by at most one of these
		// passes.
		processSimulinkModels();
		processSimulinkDataDictionaries();
		return null;
	}

	/** Processes Simulink models and generates simple token elements for each file. */
	private void processSimulinkModels() throws SolmeRioException {
		// Deletions are applied to all three model-related indexes; the emptiness check skips the
		// index calls when nothing was deleted.
		List<String> deletedKeys = filterSimulinkModels(binaryElementDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			basicTokenElementIndex.removeValues(deletedKeys);
			extendedResourceTypeIndex.removeEntries(deletedKeys);
			modelInfoIndex.removeByUniformPaths(deletedKeys);
		}

		List<String> changedKeys = filterSimulinkModels(binaryElementDelta.getAddedOrChangedKeysAsStrings());
		// Models for all changed keys are preloaded in one call before the per-path lookups in the
		// loop below.
		LazyModelLoader modelLoader = new LazyModelLoader(binaryElementIndex, getLogger());
		modelLoader.preloadModels(changedKeys);
		PairList<String, BasicTokenElementInfo> elementValues = new PairList<>();
		for (int i = 0; i < changedKeys.size(); i++) {
			// The placeholder text carries a random UUID, so it differs on every run even when the
			// file content is unchanged; a model that cannot be loaded is stored as null in the
			// model info index.
			String uniformPath = changedKeys.get(i);
			// Add a model placeholder
			elementValues.add(uniformPath,
					new BasicTokenElementInfo(uniformPath, ELanguage.SIMULINK,
							"Model placeholder. Id: " + UUID.randomUUID(), Collections.emptyList(),
							Collections.emptyList()));
			// Store the model info in a separate index
			modelInfoIndex.addOrUpdateModel(uniformPath, modelLoader.getModelByUniformPath(uniformPath).orElse(null));
		}
		// Token elements and resource types are written in one batch; extractFirstList yields the
		// uniform paths in the order they were added.
		if (!elementValues.isEmpty()) {
			basicTokenElementIndex.setValues(elementValues);
			extendedResourceTypeIndex.addResourceType(elementValues.extractFirstList(),
					EExtendedResourceType.SIMULINK_MODEL);
		}
	}

	/** Processes Simulink data dictionaries and generates simple token elements for each file. */
	private void processSimulinkDataDictionaries() throws SolmeRioException {
		// Removes deleted .sldd files from the data dictionary index and the token element index.
		List<String> deletedKeys = filterSimulinkDataDictionaries(binaryElementDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			basicTokenElementIndex.removeValues(deletedKeys);
			dataDictionaryIndex.deleteDataDictionaryFiles(deletedKeys);
		}

		// Unlike models, dictionaries are read as raw bytes and parsed here rather than through a
		// model loader.
		List<String> changedKeys = filterSimulinkDataDictionaries(binaryElementDelta.getAddedOrChangedKeysAsStrings());
		// The loop pairs binaryContent.get(i) with changedKeys.get(i), so this list is used by
		// position and must match the key order.
		List<byte[]> binaryContent = binaryElementIndex.getValues(changedKeys);
		PairList<String, BasicTokenElementInfo> elementValues = new PairList<>();
		for (int i = 0; i < changedKeys.size(); i++) {
			String uniformPath = changedKeys.get(i);
			// Content may be null; parsing then yields empty, null is stored in the dictionary
			// index, and the placeholder reads "Data dictionary placeholder. Id: null".
			byte[] dataDictionaryContent = binaryContent.get(i);
			dataDictionaryIndex.addOrUpdateDataDictionaryFile(uniformPath,
					parseDataDictionary(uniformPath, dataDictionaryContent, getLogger()).orElse(null));
			// The MD5 digest makes the placeholder depend only on the content, so identical bytes
			// produce identical placeholder text across runs.
			elementValues.add(uniformPath,
					new BasicTokenElementInfo(uniformPath, ELanguage.SIMULINK,
							"Data dictionary placeholder. Id: " + (dataDictionaryContent == null ? null
									: Digester.createMD5Digest(dataDictionaryContent)),
							Collections.emptyList(), Collections.emptyList()));

		}
		// No extended resource type is recorded for dictionaries, only the token elements.
		if (!elementValues.isEmpty()) {
			basicTokenElementIndex.setValues(elementValues);
		}
	}

	/** Parses a Simulink data dictionary, handling error cases */
	private static Optional<PairList<String, List<SimulinkBusElement>>> parseDataDictionary(String uniformPath,
			byte[] bytes, ILogger logger) {
		// Missing content is treated as unparsable without logging.
		if (bytes == null) {
			return Optional.empty();
		}

		try {
			return Optional.of(SimulinkParsingAndDependencyUtils.parseDataDictionaryFromData(uniformPath, bytes));
		} catch (IOException | SimulinkModelBuildingException e) {
			// A parse failure is logged as a warning and turned into empty, so one broken
			// dictionary does not stop the remaining files from being processed.
			logger.warn("Encountered unparsable Simulink data dictionary: " + uniformPath + ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/** Filters a list for Simulink models. */
	public static List<String> filterSimulinkModels(List<String> paths) {
		return CollectionUtils.filter(paths, SimulinkFileSynchronizer::isSimulinkPath);
	}

	/** Filters a list for Simulink data dictionaries. */
	private static List<String> filterSimulinkDataDictionaries(List<String> paths) {
		return CollectionUtils.filter(paths, SimulinkFileSynchronizer::isSimulinkDataDictionary);
	}

	/** Checks if the given path is a Simulink model. */
	public static boolean isSimulinkPath(String path) {
		// Selection is by suffix only, e.g. "lib/ctrl.slx" and "lib/ctrl.mdl" match, while
		// "lib/types.sldd" is left to isSimulinkDataDictionary.
		return StringUtils.endsWithOneOf(path, ".mdl", ".slx");
	}

	/** Checks if the given path is a Simulink data dictionary. */
	private static boolean isSimulinkDataDictionary(String path) {
		// Only the ".sldd" suffix counts; such paths never match isSimulinkPath.
		return StringUtils.endsWithOneOf(path, ".sldd");
	}
}
