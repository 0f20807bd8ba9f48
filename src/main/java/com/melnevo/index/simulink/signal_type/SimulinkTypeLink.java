package com.melnevo.index.simulink.signal_type;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * A link from a block to an out port of another block whose data type is inherited from the first block (e.g. by
 * back propagation): once the type of the first block is known, the linked port gets the same type.
 */
class SimulinkTypeLink {

	/** The block whose out port inherits the type. */
	private final SimulinkBlock block;

	/** The index of the out port that inherits the type. */
	private final String portIndex;

	/** Constructor. */
	SimulinkTypeLink(SimulinkBlock block, String portIndex) {
		this.block = block;
		this.portIndex = portIndex;
	}

	/** Returns the block whose out port inherits the type. */
	SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the index of the out port that inherits the type. */
	String getPortIndex() {
		return portIndex;
	}
}
