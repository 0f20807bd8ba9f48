package com.melnevo.index.simulink.signal_type;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Analysis step that derives what the output data types and dimensions of the Simulink blocks are in Simulink models
 * and stores them in the output data type index and the dimensionality index. The index key is the uniform path of
 * the model.
 */
public class SimulinkOutputDataTypeExtractionStep extends AnalysisStepBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Index containing the textual content of files (stored as binary to allow for line endings).
	 */
	@IndexAccess(indexName = "binary-content", value = EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryContentIndex;

	/**
	 * Index indicating if/when resources are Simulink models.
	 */
	@IndexAccess(indexName = "simulink-model-info", value = EIndexAccessMode.READ_ONLY)
	private SimulinkModelInfoIndex simulinkModelInfoIndex;

	/**
	 * Delta on the binary content index, used, to see, which uniform path keys have been deleted
	 */
	@DeltaSource(indexName = "binary-content", value = BinaryElementIndex.class)
	private KeyDelta binaryContentDelta;

	/**
	 * Index containing the output of this analysis step.
	 */
	@IndexAccess(indexName = "simulink-output-data-type", value = EIndexAccessMode.READ_WRITE)
	private SimulinkOutputDataTypeIndex outputDataTypeIndex;

	/**
	 * Index containing the dimensions of the Simulink blocks in the models.
	 */
	@IndexAccess(indexName = "simulink-dimensionality", value = EIndexAccessMode.READ_WRITE)
	private SimulinkDimensionalityIndex dimensionsIndex;

	@Override
	public void execute() throws Exception {
		// Entries for deleted files are dropped from the data type and dimensionality indexes
		// before the remaining models are processed.
		List<String> deletedKeys = binaryContentDelta.getDeletedKeysAsStrings();
		if (!deletedKeys.isEmpty()) {
			outputDataTypeIndex.removeValues(deletedKeys);
			dimensionsIndex.removeValues(deletedKeys);
		}

		// Only keys identified as Simulink models are processed; all other binary content is
		// ignored.
		List<String> uniformPaths =
				SimulinkFileSynchronizer.filterSimulinkModels(binaryContentIndex.getAllKeys());
		LazyModelLoader modelLoader = new LazyModelLoader(binaryContentIndex);
		SimulinkLibraryLoader libraryLoader = new SimulinkLibraryLoader(modelLoader, simulinkModelInfoIndex);
		// Load all models up front
		modelLoader.preloadModels(uniformPaths);
		// Both lists from the sort are concatenated and processed in that order. Each model's
		// results are written to the index before the next model reads the index back as already
		// resolved embedded data.
		Pair<List<SimulinkModel>, List<SimulinkModel>> sortedModels = getTopSortedModels(uniformPaths, modelLoader,
				libraryLoader);
		for (SimulinkModel model : CollectionUtils.unionList(sortedModels.getFirst(), sortedModels.getSecond())) {
			// Data types are resolved before dimensions for each model. A failure in either step
			// is logged and does not stop the other step or the models that follow.
			resolveDataTypes(model, modelLoader, libraryLoader);
			resolveDimensions(model, modelLoader, libraryLoader);
		}
	}

	/**
	 * Topologically sorts the models to determine which referenced models have to be resolved first.
	 */
	private static Pair<List<SimulinkModel>, List<SimulinkModel>> getTopSortedModels(List<String> uniformPaths,
																					 LazyModelLoader modelLoader,
																					 SimulinkLibraryLoader libraryLoader) throws StorageException {
		Map<SimulinkModel, List<SimulinkModel>> models = new HashMap<>();
		for (String uniformPath : uniformPaths) {
			// A model that cannot be loaded is left out of the sort and is therefore never
			// resolved.
			SimulinkModel model = modelLoader.getModelByUniformPath(uniformPath).orElse(null);
			if (model == null) {
				continue;
			}

			models.put(model, getReferencedModels(model, libraryLoader));
		}

		return CollectionUtils.topSort(models.keySet(), models::get);
	}

	/**
	 * Finds all models that are referenced from the given model.
	 */
	private static List<SimulinkModel> getReferencedModels(SimulinkModel model, SimulinkLibraryLoader libraryLoader)
			throws StorageException {
		List<SimulinkModel> referencedModels = new ArrayList<>();

		for (SimulinkBlock reference : SimulinkUtils.listBlocksOfTypesDepthFirst(model, Set.of("Reference"), true,
				true)) {
			// Only references to custom libraries count as dependencies for the sort. Other
			// "Reference" blocks are ignored.
			if (SimulinkUtils.referencesCustomLibrary(reference)) {
				referencedModels.addAll(libraryLoader.loadLibraryFromBlock(reference));
			}
		}

		return referencedModels;
	}

	/**
	 * Derives the data types for the given model
	 */
	private void resolveDataTypes(SimulinkModel model, LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader) {
		try {
			// A previously stored result is used as the starting point. A fresh empty object is
			// used only when the index has no value for this path.
			SimulinkResolvedDataTypes resolved =
					Optional.ofNullable(outputDataTypeIndex.getValue(model.getUniformPath()))
							.orElse(new SimulinkResolvedDataTypes());

			Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels =
					getAlreadyResolvedDataTypes(model, libraryLoader, modelLoader);
			SimulinkDataTypeResolver dataTypeResolver = new SimulinkDataTypeResolver(model, libraryLoader,
					resolved, resolvedDataTypesForEmbeddedModels);
			Map<String, SimulinkResolvedDataTypes> result = dataTypeResolver.resolveOutputDataTypes();
			// The result holds this model plus every embedded model the resolver knows of, so all
			// of those index entries are rewritten, not only this one.
			for (String key : result.keySet()) {
				outputDataTypeIndex.setValue(key, result.get(key));
			}
		} catch (Exception e) {
			LOGGER.error("Failed to resolve data types for Simulink model " + model.getUniformPath() + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Gets the already resolved data types of the embedded models using the index
	 */
	private Map<String, SimulinkDataTypeResolver> getAlreadyResolvedDataTypes(SimulinkModel exclude,
			SimulinkLibraryLoader libraryLoader, LazyModelLoader modelLoader) throws StorageException {
		Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels = new HashMap<>();
		// Every stored index entry is wrapped in a new resolver over its stored types, so this
		// reads the whole index once per model. Entries whose model cannot be loaded are skipped.
		for (Pair<String, SimulinkResolvedDataTypes> entry : outputDataTypeIndex.getAllEntries()) {
			// The current model is excluded because fetchResult lets embedded entries overwrite
			// the model's own entry. Without this, the stale stored copy would replace the fresh
			// result.
			if (!entry.getFirst().equals(exclude.getUniformPath())) {
				modelLoader.getModelByUniformPath(entry.getFirst()).ifPresent(m ->
						resolvedDataTypesForEmbeddedModels.put(entry.getFirst(),
								new SimulinkDataTypeResolver(m, libraryLoader, entry.getSecond())));
			}
		}
		return resolvedDataTypesForEmbeddedModels;
	}

	/**
	 * Derives the dimensions for the given model
	 */
	private void resolveDimensions(SimulinkModel model, LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader) {
		try {
			SimulinkResolvedDimensions resolved =
					Optional.ofNullable(dimensionsIndex.getValue(model.getUniformPath()))
							.orElse(new SimulinkResolvedDimensions());
			SimulinkDimensionalityResolver dimensionalityResolver = new SimulinkDimensionalityResolver(model, libraryLoader,
					resolved, getAlreadyResolvedDimensions(model, modelLoader, libraryLoader));
			Map<String, SimulinkResolvedDimensions> resolvedDimensions = dimensionalityResolver.resolveDimensions();

			for (String key : resolvedDimensions.keySet()) {
				dimensionsIndex.setValue(key, resolvedDimensions.get(key));
			}
		} catch (Exception e) {
			LOGGER.error("Failed to resolve dimensions for Simulink model " + model.getUniformPath() + ": "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Gets the already resolved dimensions of the embedded models using the dimensionIndex
	 */
	private Map<String, SimulinkDimensionalityResolver> getAlreadyResolvedDimensions(SimulinkModel exclude,
			LazyModelLoader modelLoader, SimulinkLibraryLoader libraryLoader) throws StorageException {
		Map<String, SimulinkDimensionalityResolver> resolvedDimensionsForEmbeddedModels = new HashMap<>();

		for (Pair<String, SimulinkResolvedDimensions> entry : dimensionsIndex.getAllEntries()) {
			// The current model is excluded here for the same reason as in
			// getAlreadyResolvedDataTypes.
			if (!entry.getFirst().equals(exclude.getUniformPath())) {
				modelLoader.getModelByUniformPath(entry.getFirst()).ifPresent(m ->
						resolvedDimensionsForEmbeddedModels.put(entry.getFirst(),
								new SimulinkDimensionalityResolver(m, libraryLoader, entry.getSecond())));
			}
		}
		return resolvedDimensionsForEmbeddedModels;
	}
}
