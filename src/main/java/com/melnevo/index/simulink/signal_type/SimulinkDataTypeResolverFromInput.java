package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Resolves the output data types of blocks that inherit their type from their inputs. The types are propagated along
 * the lines until no more types can be derived: a block gets the input type with the largest range, an Inport in a
 * subsystem gets the type of the signal entering the subsystem, an Outport in a subsystem passes its type to the
 * subsystem's out port, and blocks referencing custom libraries get the out port types of the library model.
 */
class SimulinkDataTypeResolverFromInput {

	/** The uniform paths of the library models being resolved by this thread (guards against cyclic references). */
	private static final ThreadLocal<Set<String>> MODELS_IN_PROGRESS = ThreadLocal.withInitial(HashSet::new);

	/** Loader for library models. */
	private final SimulinkLibraryLoader libraryLoader;

	/** The resolved data types that are updated. */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	/** The resolvers of embedded (library) models by uniform path. */
	private final Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels;

	/** Writes the types. */
	private final SimulinkDataTypeUpdater updater;

	/** Constructor. */
	SimulinkDataTypeResolverFromInput(SimulinkLibraryLoader libraryLoader, SimulinkResolvedDataTypes resolvedDataTypes,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks,
			Map<String, SimulinkDataTypeResolver> resolvedDataTypesForEmbeddedModels) {
		this.libraryLoader = libraryLoader;
		this.resolvedDataTypes = resolvedDataTypes;
		this.resolvedDataTypesForEmbeddedModels = resolvedDataTypesForEmbeddedModels;
		this.updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
	}

	/**
	 * Resolves the types of the model's blocks from their inputs.
	 *
	 * @return the resolvers created for library models that had not been resolved before, by uniform path
	 */
	Map<String, SimulinkDataTypeResolver> resolveOutputDataTypes(SimulinkModel model) throws StorageException {
		Map<String, SimulinkDataTypeResolver> newResolvers = new HashMap<>();
		Set<String> inProgress = MODELS_IN_PROGRESS.get();
		inProgress.add(model.getUniformPath());
		try {
			List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, true, true);
			boolean changed = true;
			while (changed) {
				changed = false;
				for (SimulinkBlock block : blocks) {
					changed |= resolveBlock(block, model, newResolvers);
				}
			}
		} finally {
			inProgress.remove(model.getUniformPath());
		}
		return newResolvers;
	}

	/** Tries to resolve the type of one block. Returns whether a type was set. */
	private boolean resolveBlock(SimulinkBlock block, SimulinkModel model,
			Map<String, SimulinkDataTypeResolver> newResolvers) throws StorageException {
		if (SimulinkUtils.isOutport(block) && block.getParent() != model) {
			return passTypeToParent(block);
		}
		if (block.hasSubBlocks()) {
			return false;
		}
		if (block.isOfType("Reference") && SimulinkUtils.referencesCustomLibrary(block)) {
			return resolveLibraryBlock(block, newResolvers);
		}
		if (!resolvedDataTypes.getOutputTypesForAllPorts(block).isEmpty()) {
			return false;
		}
		String outputType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
		if (outputType != null && !outputType.startsWith("Inherit")) {
			// explicitly typed blocks are handled by the in-place analysis
			return false;
		}
		String dataType;
		if (SimulinkUtils.isInport(block) && block.getParent() != model) {
			dataType = getInputType(block.getParent().getInPort(block.getParameter("Port")));
		} else {
			dataType = getTypeFromInputs(block);
		}
		if (dataType == null) {
			return false;
		}
		updater.updateDataType(block, dataType);
		return true;
	}

	/** Passes the type of an Outport block in a subsystem to the subsystem's out port. */
	private boolean passTypeToParent(SimulinkBlock outport) {
		String portNumber = outport.getParameter("Port");
		SimulinkBlock parent = outport.getParent();
		if (resolvedDataTypes.getOutputType(parent, portNumber) != null) {
			return false;
		}
		String dataType = SimulinkDataTypeUtils
				.selectDataTypeWithLargestRange(resolvedDataTypes.getOutputTypesForAllPorts(outport));
		if (dataType == null) {
			dataType = getTypeFromInputs(outport);
			if (dataType == null) {
				return false;
			}
			updater.updateDataType(outport, dataType);
		}
		updater.updateDataType(parent, portNumber, dataType);
		return true;
	}

	/** Returns the input type with the largest range, or <code>null</code> if an input type is unknown. */
	private String getTypeFromInputs(SimulinkBlock block) {
		List<String> inputTypes = new ArrayList<>();
		for (SimulinkInPort inPort : block.getInPorts()) {
			String inputType = getInputType(inPort);
			if (inputType == null) {
				return null;
			}
			inputTypes.add(inputType);
		}
		return SimulinkDataTypeUtils.selectDataTypeWithLargestRange(inputTypes);
	}

	/** Returns the type of the signal entering the in port, or <code>null</code> if it is unknown. */
	private String getInputType(SimulinkInPort inPort) {
		SimulinkOutPort source = SimulinkUtils.getConnectedOutPort(inPort);
		if (source == null) {
			return null;
		}
		return resolvedDataTypes.getOutputType(source.getBlock(), source.getIndex());
	}

	/**
	 * Resolves a block that references a custom library: the library models are resolved with the block's input
	 * types, and their out port types become the block's types. Returns whether a type was set.
	 */
	private boolean resolveLibraryBlock(SimulinkBlock block, Map<String, SimulinkDataTypeResolver> newResolvers)
			throws StorageException {
		boolean changed = false;
		for (SimulinkModel library : libraryLoader.loadLibraryFromBlock(block)) {
			String uniformPath = library.getUniformPath();
			if (MODELS_IN_PROGRESS.get().contains(uniformPath)) {
				continue;
			}
			SimulinkDataTypeResolver resolver = resolvedDataTypesForEmbeddedModels.get(uniformPath);
			if (resolver == null) {
				resolver = newResolvers.get(uniformPath);
			}
			if (resolver == null) {
				resolver = new SimulinkDataTypeResolver(library, libraryLoader, new SimulinkResolvedDataTypes(),
						resolvedDataTypesForEmbeddedModels);
				boolean allInputsKnown = true;
				for (SimulinkInPort inPort : block.getInPorts()) {
					String inputType = getInputType(inPort);
					if (inputType != null) {
						resolver.addResolvedInPortDataType(inPort.getIndex(), inputType);
					} else {
						allInputsKnown = false;
					}
				}
				if (allInputsKnown) {
					newResolvers.put(uniformPath, resolver);
				}
			}
			if (resolver.getResolvedOutPortDataTypes().isEmpty()) {
				resolver.resolveOutputDataTypes();
			}
			for (Map.Entry<String, String> outPortType : resolver.getResolvedOutPortDataTypes().entrySet()) {
				if (outPortType.getValue() != null && block.getOutPort(outPortType.getKey()) != null
						&& resolvedDataTypes.getOutputType(block, outPortType.getKey()) == null) {
					updater.updateDataType(block, outPortType.getKey(), outPortType.getValue());
					changed = true;
				}
			}
		}
		return changed;
	}
}
