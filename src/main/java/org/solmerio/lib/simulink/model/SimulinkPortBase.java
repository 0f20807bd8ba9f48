package org.solmerio.lib.simulink.model;

/** Base class of the in and out ports of a {@link SimulinkBlock}. */
public abstract class SimulinkPortBase extends SimulinkElementBase {

	/** The block this port belongs to. */
	private final SimulinkBlock block;

	/**
	 * The index of the port, e.g. "1" for the first port, or a special name such as "enable", "trigger",
	 * "ifaction" or "state".
	 */
	private final String index;

	/** Constructor. */
	protected SimulinkPortBase(SimulinkBlock block, String index) {
		this.block = block;
		this.index = index;
	}

	/** Returns the block this port belongs to. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the index of this port. */
	public String getIndex() {
		return index;
	}

	/** Returns the ID of the block, followed by the kind and index of the port. */
	@Override
	public String getId() {
		return block.getId() + getKindSuffix() + index;
	}

	/** Returns the separator used in the ID between the block ID and the port index. */
	protected abstract String getKindSuffix();
}
