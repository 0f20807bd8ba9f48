package org.solmerio.lib.simulink.model;

/**
 * A signal line from an out port to an in port. Either end may be missing for unconnected lines that are preserved
 * when building the model.
 */
public class SimulinkLine extends SimulinkElementBase {

	/** The port the line starts at (may be <code>null</code>). */
	private final SimulinkOutPort srcPort;

	/** The port the line ends at (may be <code>null</code>). */
	private final SimulinkInPort dstPort;

	/** Creates the line and registers it at its ports. */
	public SimulinkLine(SimulinkOutPort srcPort, SimulinkInPort dstPort) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		if (srcPort != null) {
			srcPort.addLine(this);
		}
		if (dstPort != null) {
			dstPort.setLine(this);
		}
	}

	/** Returns the source port or <code>null</code>. */
	public SimulinkOutPort getSrcPort() {
		return srcPort;
	}

	/** Returns the destination port or <code>null</code>. */
	public SimulinkInPort getDstPort() {
		return dstPort;
	}

	/** Returns whether the source or the destination port is missing. */
	public boolean hasUnconnectedEndpoint() {
		return srcPort == null || dstPort == null;
	}

	/** Returns the IDs of both ports joined by an arrow. */
	@Override
	public String getId() {
		String src = "?";
		if (srcPort != null) {
			src = srcPort.getId();
		}
		String dst = "?";
		if (dstPort != null) {
			dst = dstPort.getId();
		}
		return src + " -> " + dst;
	}
}
