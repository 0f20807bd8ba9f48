package org.solmerio.lib.simulink.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** An out port of a {@link SimulinkBlock}. Any number of lines may start at an out port. */
public class SimulinkOutPort extends SimulinkPortBase {

	/** The lines starting at this port. */
	private final Set<SimulinkLine> lines = new LinkedHashSet<>();

	/** Creates the port and adds it to the given block. */
	public SimulinkOutPort(SimulinkBlock block, String index) {
		super(block, index);
		block.addOutPort(this);
	}

	/** Returns the lines starting at this port. */
	public Set<SimulinkLine> getLines() {
		return Collections.unmodifiableSet(lines);
	}

	/** Adds a line starting at this port. */
	/* package */ void addLine(SimulinkLine line) {
		lines.add(line);
	}

	/** {@inheritDoc} */
	@Override
	protected String getKindSuffix() {
		return "#out:";
	}
}
