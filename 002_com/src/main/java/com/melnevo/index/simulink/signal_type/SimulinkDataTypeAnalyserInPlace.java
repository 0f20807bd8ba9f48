package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.SimulinkModelWorkspace;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Contains methods to resolve the output data types of blocks in a Simulink model that could be resolved without
 * checking their input data types.
 */
class SimulinkDataTypeAnalyserInPlace {

	/**
	 * StringFind blocks using the internal inherit rule get this signed type; StringLength blocks
	 * get the unsigned type below.
	 */
	private static final String MINIMUM_SIGNED_DATATYPE = "int32";
	private static final String MINIMUM_UNSIGNED_DATATYPE = "uint32";
	private final SimulinkDataTypeUpdater updater;

	/**
	 * Creates a new instance of the SimulinkDataTypeAnalyserInPlace class
	 *
	 * @param resolvedDataTypes included blocks. This map is updated during recursive derivation.
	 * @param typeLinks         Type links basically map block data types "Inherit: inherit via back propagation" to "as
	 *                          resolved type Expression". These resolved type expressions are not always sufficient to
	 *                          find a fitting data type, but the data types in the "as resolved type Expression" are
	 *                          hardcoded and we can skip the multiplexing and input type resolution.
	 */
	SimulinkDataTypeAnalyserInPlace(SimulinkResolvedDataTypes resolvedDataTypes, Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		// The updater writes into resolvedDataTypes, so results appear in the caller's object
		// rather than being returned.
		updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
	}

	public void resolveDataTypes(SimulinkModel model) throws StorageException {
		// Blocks that have no unresolved output data type are skipped; every other block is
		// checked against the patterns below in turn.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
			if (dataType == null) {
				continue;
			}
			// This check sits outside the else-if chain below, so the same string is still tested
			// against those branches. Blocks of other types with this setting are left unresolved
			// here.
			if ("Inherit: Inherit via internal rule".equals(dataType)) {
				if (block.isOfType("StringFind")) {
					updater.updateDataType(block, MINIMUM_SIGNED_DATATYPE);
				} else if (block.isOfType("StringLength")) {
					updater.updateDataType(block, MINIMUM_UNSIGNED_DATATYPE);
				}
			}
			if (SimulinkDataTypeUtils.isBuiltInDataType(dataType)) {
				updater.updateDataType(block, dataType);
			} else if ("Inherit: Logical (see Configuration Parameters: Optimization)".equals(dataType)) {
				determineDataTypeLogical(block);
			} else if ("Inherit: Inherit from 'Constant value'".equals(dataType)) {
				determineDataTypeFromConstantValue(block);
			} else if (dataType.toLowerCase().startsWith("fixdt")) {
				determineFixedDataType(block);
			} else if (dataType.startsWith("Enum:") || dataType.startsWith("?")) {
				determineEnumDataType(block);
			}
		}
	}

	private void determineDataTypeLogical(SimulinkBlock block) {
		updater.updateDataType(block, "boolean");
	}

	private void determineFixedDataType(SimulinkBlock block) {
		String dataType =
				SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(SimulinkDataTypeUtils.getUnresolvedOutputDataType(block), false);
		updater.updateDataType(block, dataType);
	}

	private void determineDataTypeFromConstantValue(SimulinkBlock block) {
		String constantValue = SimulinkDataTypeUtils.getInherentValueOfConstant(block);
		// A model workspace parameter named by the constant value takes precedence. The type is
		// guessed from the value text only when no such parameter exists.
		Optional<String> resolvedDataType = resolveDataTypeFromModelWorkspace(constantValue, block.getModel());
		if (resolvedDataType.isEmpty()) {
			resolvedDataType = Optional.of(SimulinkDataTypeUtils.determineDataTypeOfValue(constantValue));
		}
		updater.updateDataType(block, resolvedDataType.get());
	}

	private static Optional<String> resolveDataTypeFromModelWorkspace(String constantValue, SimulinkModel model) {
		Optional<SimulinkModelWorkspace.SimulinkParameter> parameter = model.modelWorkspace.findParameter(constantValue);
		if (parameter.isEmpty()) {
			return Optional.empty();
		}
		String dataType = parameter.get().dataType;

		// A parameter declared as "auto" has no explicit type, so the type is derived from the
		// parameter's value instead.
		if ("auto".equals(dataType)) {
			dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(parameter.get().value);
		}
		return Optional.of(dataType);
	}

	/**
	 * The exact enum data type is not determined here; the generic "enum" data type is assigned instead.
	 */
	private void determineEnumDataType(SimulinkBlock block) {
		updater.updateDataType(block, "enum");
	}
}
