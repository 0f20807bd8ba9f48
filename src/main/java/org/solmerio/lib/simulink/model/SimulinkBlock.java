package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A block of a Simulink model. Blocks have a type (the Simulink "BlockType"), a name, parameters, in and out ports
 * and, for subsystems, sub blocks.
 */
public class SimulinkBlock extends SimulinkElementBase {

	/** The type of the block, e.g. "SubSystem", "Inport" or "Gain". */
	private final String type;

	/** The name of the block. */
	private final String name;

	/** The parent block (<code>null</code> for the model). */
	private SimulinkBlock parent;

	/** The sub blocks by name. */
	private final Map<String, SimulinkBlock> subBlocks = new LinkedHashMap<>();

	/** The in ports by index. */
	private final Map<String, SimulinkInPort> inPorts = new LinkedHashMap<>();

	/** The out ports by index. */
	private final Map<String, SimulinkOutPort> outPorts = new LinkedHashMap<>();

	/** Constructor. */
	public SimulinkBlock(String type, String name) {
		this.type = type;
		this.name = name;
	}

	/** Returns the type of the block. */
	public String getType() {
		return type;
	}

	/** Returns whether the block has the given type. */
	public boolean isOfType(String type) {
		return this.type != null && this.type.equals(type);
	}

	/** Returns the name of the block. */
	public String getName() {
		return name;
	}

	/** Returns the parent block or <code>null</code> for the model itself. */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Returns the model this block belongs to (or <code>null</code> if the block is not part of a model). */
	public SimulinkModel getModel() {
		SimulinkBlock block = this;
		while (block != null && !(block instanceof SimulinkModel)) {
			block = block.parent;
		}
		return (SimulinkModel) block;
	}

	/**
	 * Returns the ID of the block: the ID of the parent followed by a slash and the name of the block. Slashes in the
	 * name are doubled, as Simulink does in block paths.
	 */
	@Override
	public String getId() {
		String escapedName = name.replace("/", "//");
		if (parent == null) {
			return escapedName;
		}
		return parent.getId() + "/" + escapedName;
	}

	/** Adds a sub block and sets this block as its parent. */
	public void addSubBlock(SimulinkBlock block) {
		block.parent = this;
		subBlocks.put(block.getName(), block);
	}

	/** Returns the sub blocks. */
	public Collection<SimulinkBlock> getSubBlocks() {
		return Collections.unmodifiableCollection(subBlocks.values());
	}

	/** Returns the sub block with the given name or <code>null</code>. */
	public SimulinkBlock getSubBlock(String name) {
		return subBlocks.get(name);
	}

	/** Returns whether the block has sub blocks. */
	public boolean hasSubBlocks() {
		return !subBlocks.isEmpty();
	}

	/** Adds an in port (called by the port's constructor). */
	/* package */ void addInPort(SimulinkInPort port) {
		inPorts.put(port.getIndex(), port);
	}

	/** Adds an out port (called by the port's constructor). */
	/* package */ void addOutPort(SimulinkOutPort port) {
		outPorts.put(port.getIndex(), port);
	}

	/** Returns the in ports. */
	public Collection<SimulinkInPort> getInPorts() {
		return Collections.unmodifiableCollection(inPorts.values());
	}

	/** Returns the out ports. */
	public Collection<SimulinkOutPort> getOutPorts() {
		return Collections.unmodifiableCollection(outPorts.values());
	}

	/** Returns the in port with the given index or <code>null</code>. */
	public SimulinkInPort getInPort(String index) {
		return inPorts.get(index);
	}

	/** Returns the out port with the given index or <code>null</code>. */
	public SimulinkOutPort getOutPort(String index) {
		return outPorts.get(index);
	}

	/** Returns the lines ending at the in ports of this block. */
	public List<SimulinkLine> getInLines() {
		List<SimulinkLine> lines = new ArrayList<>();
		for (SimulinkInPort port : inPorts.values()) {
			if (port.getLine() != null) {
				lines.add(port.getLine());
			}
		}
		return lines;
	}

	/** Returns the lines starting at the out ports of this block. */
	public List<SimulinkLine> getOutLines() {
		List<SimulinkLine> lines = new ArrayList<>();
		for (SimulinkOutPort port : outPorts.values()) {
			lines.addAll(port.getLines());
		}
		return lines;
	}

	/** Returns the path of the library block this block is linked to (parameter "SourceBlock"), or <code>null</code>. */
	public String getSourceBlock() {
		return getParameter("SourceBlock");
	}
}
