package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

/**
 * Writes resolved output data types and passes them on along the type links to the ports that inherit them.
 */
class SimulinkDataTypeUpdater {

	/** The resolved data types that are updated. */
	private final SimulinkResolvedDataTypes resolvedDataTypes;

	/** The type links by the block that passes its type on. */
	private final Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks;

	/** Constructor. */
	SimulinkDataTypeUpdater(SimulinkResolvedDataTypes resolvedDataTypes,
			Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		this.resolvedDataTypes = resolvedDataTypes;
		this.typeLinks = typeLinks;
	}

	/** Sets the type of all out ports of the block (of port "1" if the block has no out ports). */
	void updateDataType(SimulinkBlock block, String dataType) {
		if (block.getOutPorts().isEmpty()) {
			updateDataType(block, "1", dataType);
			return;
		}
		for (SimulinkOutPort port : block.getOutPorts()) {
			updateDataType(block, port.getIndex(), dataType);
		}
	}

	/**
	 * Sets the type of an out port of the block. The type is passed on to the ports linked to the block that have no
	 * type yet. <code>null</code> types are ignored.
	 */
	void updateDataType(SimulinkBlock block, String portIndex, String dataType) {
		if (block == null || dataType == null) {
			return;
		}
		resolvedDataTypes.setOutputType(block, portIndex, dataType);
		for (SimulinkTypeLink link : typeLinks.get(block)) {
			if (resolvedDataTypes.getOutputType(link.getBlock(), link.getPortIndex()) == null) {
				updateDataType(link.getBlock(), link.getPortIndex(), dataType);
			}
		}
	}
}
