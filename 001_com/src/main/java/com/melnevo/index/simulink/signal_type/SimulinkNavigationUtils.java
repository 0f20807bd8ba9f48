package com.melnevo.index.simulink.signal_type;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Provides helper methods to retrieve and navigate connected simulink blocks.
 */
public class SimulinkNavigationUtils {

	/**
	 * @return a list of all blocks that are connected to the out ports of the given block (by tracing through
	 *         subsystems).
	 */
	public static List<SimulinkBlock> getNonSubsystemSuccessorBlocks(SimulinkBlock block) {
		List<SimulinkBlock> successorBlocks = new ArrayList<>();
		for (SimulinkOutPort port : block.getOutPorts()) {
			// Results from all ports are concatenated, and the same block can appear more than
			// once.
			successorBlocks.addAll(getNonSubsystemSuccessorBlock(block, port.getIndex()));
		}
		return successorBlocks;
	}

	/**
	 * @param block the block from which we want to find the successor (by tracing through subsystems)
	 * @param index the out port index of the given block
	 * @return all the blocks that are at the end of the line that starts at the given outport (by tracing trough subsystems).
	 */
	/* package */
	static List<SimulinkBlock> getNonSubsystemSuccessorBlock(SimulinkBlock block, String index) {
		SimulinkOutPort outport = block.getOutPort(index);
		// An unknown port index yields an empty list rather than null.
		if(outport == null) {
			return new ArrayList<>();
		}
		List<SimulinkBlock> successorBlocks = new ArrayList<>();
		// Lines without a destination port are dropped.
		List<SimulinkInPort> ports = outport.getLines()
				.stream()
				.map(SimulinkLine::getDstPort)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		for (SimulinkInPort port : ports) {
			// A subsystem destination is replaced by its Inport blocks that have the same port
			// number. This goes only one level deep, so nested subsystems are not followed.
			if (port.getBlock().isOfType("SubSystem")) {
				List<SimulinkBlock> subBlock = findInPortBlocks(port.getBlock(), port.getIndex());
				successorBlocks.addAll(subBlock);
			} else {
				successorBlocks.add(port.getBlock());
			}
		}
		return successorBlocks;
	}

	/**
	 * @param block     the block from which we want to find the predecessor (by tracing through subsystems)
	 * @param portIndex the index of the inport of the given block
	 * @return a block that is at the start of the line that ends at the given inport (by tracing trough subsystems).
	 */
	public static Optional<SimulinkBlock> getBlockFromInputPort(SimulinkBlock block, String portIndex) {
		// An in port with no connected source yields an empty result.
		SimulinkOutPort connectedPort = SimulinkUtils.getConnectedOutPort(block.getInPort(portIndex));
		if (connectedPort == null) {
			return Optional.empty();
		}
		SimulinkBlock connectedBlock = connectedPort.getBlock();
		// A subsystem source is replaced by its matching Outport block, one level deep. The result
		// is empty if no such block exists.
		if (connectedBlock.isOfType("SubSystem")) {
			return findOutPortBlock(connectedBlock, connectedPort.getIndex());
		} else {
			return Optional.of(connectedBlock);
		}
	}

	/**
	 * @return the inport blocks inside the given parent with the given port index.
	 */
	public static List<SimulinkBlock> findInPortBlocks(SimulinkBlock parent, String index) {
		List<SimulinkBlock> inports = new ArrayList<>();

		for (SimulinkBlock block : parent.getSubBlocks()) {
			// Port numbers are compared as strings against the "Port" parameter. Every match is
			// returned.
			if (SimulinkUtils.isInport(block) && index.equals(block.getParameter("Port"))) {
				inports.add(block);
			}
		}

		return inports;
	}

	/**
	 * @return the outport block inside the given parent with the given port index.
	 */
	private static Optional<SimulinkBlock> findOutPortBlock(SimulinkBlock parent, String index) {
		// Only the first matching Outport is returned.
		for (SimulinkBlock block : parent.getSubBlocks()) {
			if (SimulinkUtils.isOutport(block) && index.equals(block.getParameter("Port"))) {
				return Optional.of(block);
			}
		}

		return Optional.empty();
	}

	/**
	 * @return the direct predecessors of the current block and the other blocks connected to their out ports
	 */
	public static List<SimulinkBlock> getPredecessorAndSiblingsBlocks(SimulinkBlock block) {
		List<SimulinkOutPort> ports = block.getInLines()
				.stream()
				.map(SimulinkLine::getSrcPort)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		List<SimulinkBlock> results = new ArrayList<>();
		// A predecessor is added once per incoming line, so duplicates are possible.
		for (SimulinkOutPort port : ports) {
			results.add(port.getBlock());
			for (SimulinkLine line : port.getLines()) {
				// Lines missing either endpoint are skipped.
				if (line.hasUnconnectedEndpoint()) {
					continue;
				}
				SimulinkBlock after = line.getDstPort().getBlock();
				// The block itself is excluded, which leaves only its siblings.
				if (!after.equals(block)) {
					results.add(after);
				}
			}
		}
		return results;
	}

	/**
	 * @return the out ports of the direct predecessors of the current block
	 */
	public static List<SimulinkOutPort> getPredecessorsPorts(SimulinkBlock block) {
		// Lines without a source port are dropped.
		return block.getInLines()
				.stream()
				.map(SimulinkLine::getSrcPort)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * @return the direct predecessors of the current block
	 */
	public static List<SimulinkBlock> getPredecessors(SimulinkBlock block) {
		return getPredecessorsPorts(block).stream().map(SimulinkPortBase::getBlock).collect(Collectors.toList());
	}

}
