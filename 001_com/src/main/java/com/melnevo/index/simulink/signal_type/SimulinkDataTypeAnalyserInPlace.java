/*
 * Assigns output data types to Simulink blocks using only what each block declares itself, without
 * propagating types along lines. resolveDataTypes walks all blocks depth-first and gives each one
 * two passes. The first reads signal objects that an out port must resolve to, looked up in the
 * data dictionaries. The second interprets the block's unresolved output data type string, falling
 * back to dictionaries, the model workspace or the literal value for constants. Every result goes
 * through a single SimulinkDataTypeUpdater that wraps the resolved-types store and type links
 * given to the constructor.
 */
package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.MatlabVariable;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.builder.SimulinkSignal;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Determines the data type of each SimulinkBlock based on the information available in the block parameters, signal
 * objects, data dictionaries and the model workspace. This analysis works in-place, i.e. it does not consider the way
 * the types are inherited between blocks.
 */
/*pkg*/ class SimulinkDataTypeAnalyserInPlace {

	/**
	 * Assigned to StringFind blocks whose output is inherited via internal rule.
	 */
	private static final String MINIMUM_SIGNED_DATATYPE = "int32";
	/**
	 * Assigned to StringLength blocks whose output is inherited via internal rule.
	 */
	private static final String MINIMUM_UNSIGNED_DATATYPE = "uint32";

	private final SimulinkDataTypeUpdater updater;

	SimulinkDataTypeAnalyserInPlace(SimulinkResolvedDataTypes resolvedDataTypes, Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
	}

	/**
	 * Determines the correct datatype of all the given model blocks including all sub-blocks and saves the results
	 * to the data types parameter.
	 */
	public void resolveDataTypes(SimulinkModel model, List<SimulinkDataDictionary> dataDictionaries) throws StorageException {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			determineDataTypeFromSignalObject(block, dataDictionaries);
			// Both passes run for every block, the signal object pass first. Any conflicting
			// updates are handled by the updater.
			determineDataTypeFromBlockParameters(block, dataDictionaries);
		}
	}

	/**
	 * In the event that a specific signal object has been explicitly defined, we use the data type of that object
	 * as the data type.
	 */
	private void determineDataTypeFromSignalObject(SimulinkBlock block, List<SimulinkDataDictionary> dataDictionaries) {
		for (SimulinkOutPort outPort : block.getOutPorts()) {
			// Only ports whose MustResolveToSignalObject parameter is exactly "on" take their type
			// from a dictionary signal. Other ports are left to the block parameter pass.
			boolean useSignalFromDictionary = "on".equals(outPort.getParameter("MustResolveToSignalObject"));
			if (!useSignalFromDictionary) {
				continue;
			}

			String signalName = outPort.getParameter("Name");
			Optional<SimulinkSignal> signalFromDictionary = SimulinkUtils.findDataDictionaryEntry(
					dataDictionaries, signalName, SimulinkSignal.class);
			if (signalFromDictionary.isEmpty()) {
				continue;
			}

			String dataType = signalFromDictionary.get().getDataType();
			// A signal typed "auto" carries no explicit type, so the port is left untouched. Any
			// other value is applied to this specific out port index.
			if (!"auto".equals(dataType)) {
				signalFromDictionary.ifPresent(simulinkSignal -> updater.updateDataType(block, outPort.getIndex(), dataType));
			}
		}
	}

	private void determineDataTypeFromBlockParameters(SimulinkBlock block, List<SimulinkDataDictionary> dataDictionaries) {
		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
		// Blocks with no output data type parameter get nothing from this pass.
		if (dataType == null) {
			return;
		}

		// Only StringFind and StringLength get a fixed type for this inherit mode. Execution then
		// goes on into the chain below with the same string.
		if ("Inherit: Inherit via internal rule".equals(dataType)) {
			if (block.isOfType("StringFind")) {
				updater.updateDataType(block, MINIMUM_SIGNED_DATATYPE);
			} else if (block.isOfType("StringLength")) {
				updater.updateDataType(block, MINIMUM_UNSIGNED_DATATYPE);
			}
		}

		// Branches are checked in order, and the first match decides. Built-in names are applied
		// unchanged, and strings that match no branch leave the block as it is.
		if (SimulinkDataTypeUtils.isBuiltInDataType(dataType)) {
			updater.updateDataType(block, dataType);
		} else if ("Inherit: Logical (see Configuration Parameters: Optimization)".equals(dataType)) {
			determineDataTypeLogical(block);
		} else if ("Inherit: Inherit from 'Constant value'".equals(dataType)) {
			determineDataTypeFromConstantValue(block, dataDictionaries);
		} else if (dataType.toLowerCase().startsWith("fixdt")) {
			determineFixedDataType(block);
		} else if (dataType.startsWith("Enum:") || dataType.startsWith("?")) {
			determineEnumDataType(block);
		}
	}

	private void determineDataTypeLogical(SimulinkBlock block) {
		updater.updateDataType(block, "boolean");
	}

	private void determineFixedDataType(SimulinkBlock block) {
		// The unresolved type is read again from the block rather than passed in. The false flag
		// is forwarded as it stands.
		String dataType = SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(
				SimulinkDataTypeUtils.getUnresolvedOutputDataType(block), false);
		updater.updateDataType(block, dataType);
	}

	private void determineDataTypeFromConstantValue(SimulinkBlock block, List<SimulinkDataDictionary> dataDictionaries) {
		String constantValue = SimulinkDataTypeUtils.getInherentValueOfConstant(block);
		// Lookup order is data dictionaries, then the model workspace, then the literal value. For
		// example, if "K" is missing from every dictionary but the workspace has parameter K typed
		// "single", the block gets "single".
		Optional<String> resolvedDataType = resolveDataTypeFromDataDictionary(constantValue, dataDictionaries);

		if (resolvedDataType.isEmpty()) {
			resolvedDataType = resolveDataTypeFromModelWorkspace(constantValue, block.getModel());
		}
		if (resolvedDataType.isEmpty()) {
			// The last fallback always yields a value, which is why the get() below does not check
			// presence.
			resolvedDataType = Optional.of(SimulinkDataTypeUtils.determineDataTypeOfValue(constantValue));
		}
		updater.updateDataType(block, resolvedDataType.get());
	}

	private static Optional<String> resolveDataTypeFromDataDictionary(String constantValue, List<SimulinkDataDictionary> dataDictionaries) {
		Optional<MatlabVariable> variableEntry = SimulinkUtils.findDataDictionaryEntry(
				dataDictionaries, constantValue, MatlabVariable.class);
		Optional<SimulinkParameter> parameterEntry = SimulinkUtils.findDataDictionaryEntry(
				dataDictionaries, constantValue, SimulinkParameter.class);

		// The constant is looked up both as a MatlabVariable and as a SimulinkParameter. An empty
		// result lets the caller try the model workspace next.
		if (variableEntry.isEmpty() && parameterEntry.isEmpty()) {
			return Optional.empty();
		}

		String dataType;
		String value;
		// When both entries exist, the MatlabVariable takes precedence over the SimulinkParameter.
		if (variableEntry.isPresent()) {
			dataType = variableEntry.get().getDataType();
			value = variableEntry.get().value;
		} else {
			dataType = parameterEntry.get().getDataType();
			value = parameterEntry.get().value;
		}

		// An "auto" type is replaced by the type derived from the entry's stored value, so "auto"
		// is never returned.
		if ("auto".equals(dataType)) {
			dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(value);
		}

		return Optional.of(dataType);
	}

	/**
	 * Mirrors the dictionary lookup, but it only checks parameters in the given model's workspace.
	 */
	private static Optional<String> resolveDataTypeFromModelWorkspace(String constantValue, SimulinkModel model) {
		Optional<SimulinkParameter> parameter = model.modelWorkspace.findParameter(constantValue);
		if (parameter.isEmpty()) {
			return Optional.empty();
		}

		String dataType = parameter.get().getDataType();
		if ("auto".equals(dataType)) {
			dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(parameter.get().value);
		}

		return Optional.of(dataType);
	}

	private void determineEnumDataType(SimulinkBlock block) {
		updater.updateDataType(block, "enum");
	}

}
