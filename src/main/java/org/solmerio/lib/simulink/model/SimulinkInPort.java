package org.solmerio.lib.simulink.model;

/** An in port of a {@link SimulinkBlock}. At most one line ends at an in port. */
public class SimulinkInPort extends SimulinkPortBase {

	/** The line ending at this port (may be <code>null</code>). */
	private SimulinkLine line;

	/** Creates the port and adds it to the given block. */
	public SimulinkInPort(SimulinkBlock block, String index) {
		super(block, index);
		block.addInPort(this);
	}

	/** Returns the line ending at this port or <code>null</code> if the port is unconnected. */
	public SimulinkLine getLine() {
		return line;
	}

	/** Sets the line ending at this port. */
	/* package */ void setLine(SimulinkLine line) {
		this.line = line;
	}

	/** {@inheritDoc} */
	@Override
	protected String getKindSuffix() {
		return "#in:";
	}
}
