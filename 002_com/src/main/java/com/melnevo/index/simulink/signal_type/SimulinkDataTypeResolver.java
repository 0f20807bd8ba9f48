package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Attempts to guess the output data type of every reachable block in a Simulink model.
 * Input data types for a block are taken from Subsystem port block data type information,
 * multiplexing information and not-fully resolved output data types in the following connected blocks.
 */
class SimulinkDataTypeResolver {
	/**
	 * Stores already resolved data types
	 */
	private final SimulinkResolvedDataTypes resolvedDataTypes;
	/**
	 * Custom loader that allows us to access SimulinkModels of library files
	 */
	private final SimulinkLibraryLoader libraryLoader;
	/**
	 * The model that data types are being resolved for
	 */
	private final SimulinkModel model;
	/**
	 * The embedded data type analyses are needed, for e.g. getting the output data types at the inport
	 */
	private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;
	/**
	 * Stores all actual in port data types of a model
	 */
	private final Map<String, String> resolvedInPortDataTypes = new HashMap<>();
	/**
	 * Stores all actual out port data types of a model
	 */
	private final Map<String, String> resolvedOutPortDataTypes = new HashMap<>();

	private final SimulinkDataTypeUpdater updater;

	/**
	 * Type links in Simulink enable us to determine the output data type of a block by the next block.
	 * They basically map block data types "Inherit: inherit via back propagation" to "as resolved type Expression".
	 * These resolved type expressions are not always sufficient to find a fitting data type,
	 * but the data types in the "as resolved type Expression" are hardcoded and we can skip the multiplexing and
	 * input type resolution if we can guess an output type for the block.
	 */
	private Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/**
	 * Constructor for the case that no types where resolved yet
	 */
	public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader) {
		this(model, libraryLoader, new SimulinkResolvedDataTypes());
	}

	/**
	 * Constructor for the case that some types where already resolved beforehand
	 */
	public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
									SimulinkResolvedDataTypes resolvedDataTypes) {
		this(model, libraryLoader, resolvedDataTypes, new HashMap<>());
	}

	/**
	 * Constructor that initializes alredy resolved datatypes and the libraryloader
	 */
	public SimulinkDataTypeResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
									SimulinkResolvedDataTypes resolvedDataTypes,
									Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels) {
		this.model = model;
		this.libraryLoader = libraryLoader;
		this.resolvedDataTypes = resolvedDataTypes;
		this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
		// The type links are extracted once per resolver. The same multimap is shared by the
		// updater, the in-place analyser and the input analyser.
		this.typeLinks = new SimulinkTypeLinkExtractor().extractInheritAutoTypeLinks(model);
		updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
	}

	/**
	 * Resolves any unresolved output data types for a file
	 *
	 * @return map between identifier of models and thier respective SimulinkResolvedDataTypes
	 */
	public Map<String, SimulinkResolvedDataTypes> resolveOutputDataTypes() throws StorageException {
		// The in-place pass runs first, so blocks whose type does not depend on their inputs are
		// already resolved when the input-based analysis starts.
		new SimulinkDataTypeAnalyserInPlace(resolvedDataTypes, typeLinks).resolveDataTypes(model, Collections.emptyList());

		SimulinkDataTypeResolverFromInput inputAnalyser =
				new SimulinkDataTypeResolverFromInput(libraryLoader, resolvedDataTypes, typeLinks,
						resolvedDataTypesForEmbeddedModels);
		// In-port types handed in through addResolvedInPortDataType must be written before the
		// input analysis runs, so that it can start from them.
		initializeInPortDataTypes();
		Map<String, SimulinkDataTypeResolver> dataTypes = inputAnalyser.resolveOutputDataTypes(model);
		//add the new data Type analysers to the map of already existing ones
		resolvedDataTypesForEmbeddedModels.putAll(dataTypes);

		setResolvedOutPortDataTypes();
		return fetchResult(model.getUniformPath());
	}

	public Map<String, String> getResolvedOutPortDataTypes() {
		return resolvedOutPortDataTypes;
	}

	public void addResolvedInPortDataType(String portIndex, String resolvedDataType) {
		resolvedInPortDataTypes.put(portIndex, resolvedDataType);
	}

	/**
	 * Sets all resolved in port types of an embedded model
	 */
	private void initializeInPortDataTypes() {
		for (SimulinkBlock inPortBlock : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			// Only inports of library models are seeded. The lookup key is the block's "Port"
			// parameter string, and ports without an entry are left unchanged.
			if (model.isLibraryModel() && SimulinkUtils.isInport(inPortBlock)) {
				String port = inPortBlock.getParameter("Port");
				if (resolvedInPortDataTypes.containsKey(port)) {
					updater.updateDataType(inPortBlock, resolvedInPortDataTypes.get(port));
				}
			}
		}
	}

	/**
	 * Sets all resolved out port types of an embedded model in the outport and the encapsulating subsystem
	 */
	private void setResolvedOutPortDataTypes() {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			// Outports placed directly under the root of a non-library model are skipped. Outports
			// nested in subsystems, and those at the root of a library model, are recorded.
			if (SimulinkUtils.isOutport(block) && (block.getParent() != model || model.isLibraryModel())) {
				String port = block.getParameter("Port");
				// When the outport carries several output types, the one with the largest range is
				// kept. The same value is also set on the parent block at that port number, so the
				// enclosing block sees the outport's type. Only the model's own outports give its
				// out port types; nested ones would overwrite them by port number.
				if (block.getParent() == model) {
					resolvedOutPortDataTypes.put(port, SimulinkDataTypeUtils
							.selectDataTypeWithLargestRange(resolvedDataTypes.getOutputTypesForAllPorts(block)));
				}
				String portNumber = block.getParameter("Port");
				String typesOutPort = SimulinkDataTypeUtils.selectDataTypeWithLargestRange(resolvedDataTypes.getOutputTypesForAllPorts(block));
				updater.updateDataType(block.getParent(), portNumber, typesOutPort);
			}
		}

	}

	/**
	 * Provides the result of the datatype resolution as a mapping between uniform paths and resolved data
	 * types of the simulink models.
	 */
	private Map<String, SimulinkResolvedDataTypes> fetchResult(String uniformPath) {
		Map<String, SimulinkResolvedDataTypes> results = new HashMap<>();
		results.put(uniformPath, resolvedDataTypes);
		// This model's own entry is added first, so an embedded entry with the same uniform path
		// would replace it.
		resolvedDataTypesForEmbeddedModels.forEach((uniformPathChildren, analysis) ->
				results.put(uniformPathChildren, analysis.resolvedDataTypes));
		return results;
	}
}
