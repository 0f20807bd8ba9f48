package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Extracts the type links of a model: the out ports of blocks that inherit their type by back propagation are linked
 * to the blocks they feed.
 */
class SimulinkTypeLinkExtractor {

	/** The data type setting of blocks whose output type is inherited by back propagation. */
	private static final String BACK_PROPAGATION = "Inherit: Inherit via back propagation";

	/**
	 * Returns, for each block fed by a port that inherits its type by back propagation, the links to those ports.
	 */
	Multimap<SimulinkBlock, SimulinkTypeLink> extractInheritAutoTypeLinks(SimulinkModel model) {
		Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks = ArrayListMultimap.create();
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			if (!BACK_PROPAGATION.equals(SimulinkDataTypeUtils.getUnresolvedOutputDataType(block))) {
				continue;
			}
			for (SimulinkOutPort port : block.getOutPorts()) {
				for (SimulinkLine line : port.getLines()) {
					if (line.getDstPort() != null) {
						typeLinks.put(line.getDstPort().getBlock(), new SimulinkTypeLink(block, port.getIndex()));
					}
				}
			}
		}
		return typeLinks;
	}
}
