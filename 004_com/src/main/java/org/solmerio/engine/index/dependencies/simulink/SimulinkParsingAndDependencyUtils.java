package org.solmerio.engine.index.dependencies.simulink;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.ModelBuildingParameters;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionaryParser;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;

/**
 * Provides utility functions used in parsing and determining dependencies for a
 * Simulink model.
 */
public class SimulinkParsingAndDependencyUtils {

	/**
	 * @return the type of a Simulink block
	 */
	static String getSimulinkType(String uniformPath) {
		// Everything from the last '.' onward is dropped, and the remainder is treated as the
		// block type.
		return StringUtils.removeLastPart(uniformPath, '.');
	}

	/**
	 * Parses a Simulink model based on the given {@link BinaryElementIndex} and
	 * id. If the model is empty, returns null.
	 */
	public static SimulinkModel loadModel(String id, BinaryElementIndex elementIndex, ILogger logger)
			throws StorageException, SimulinkModelBuildingException, IOException {
		byte[] fileContent = elementIndex.getValue(id);
		// Missing or zero-length content yields null instead of a parse error, so callers must
		// check for null.
		if (fileContent == null || fileContent.length == 0) {
			return null;
		}
		return parseModelFromData(id, fileContent, logger);
	}

	/**
	 * Parses a Simulink model based on the given byte representation of the file.
	 */
	public static SimulinkModel parseModelFromData(String id, byte[] fileContent, ILogger logger)
			throws SimulinkModelBuildingException, IOException {
		// Both the stream and the builder are closed even when buildModel throws.
		try (ByteArrayInputStream is = new ByteArrayInputStream(fileContent);
				SimulinkModelBuilder builder = new SimulinkModelBuilder(is, logger, id, null);) {
			// Unconnected lines are kept, which is why the traversal methods below must skip lines
			// whose source or destination port is null.
			return builder.buildModel(new ModelBuildingParameters().setGuessMdlEncoding(true)
					.setPreserveUnconnectedLines(true));
		}
	}

	/**
	 * Returns for a block ID, the path of the (first) block if either the BlockID
	 * is referenced (one-to-one) or one of the referenced blocks by the namespace
	 * (one-to-many) is used. If there is no block for BlockID null is returned. If
	 * processing type is set, the type of a block is returned instead of its path.
	 */
	/* package */ static String getReferencedPath(String sourceBlock, SimulinkModelInfoIndex modelInfoIndex,
			boolean returnType) throws StorageException {
		List<String> referencedBlockPaths = modelInfoIndex.getUniformPathsForBlockId(sourceBlock);
		if (referencedBlockPaths.isEmpty()) {
			return null;
		}
		// Only the first entry is used; when several blocks share the ID, the order of the index
		// list decides which one wins.
		if (returnType) {
			return getSimulinkType(referencedBlockPaths.get(0));
		}
		return referencedBlockPaths.get(0);
	}

	/**
	 * Determines the target blocks for a signal coming from a subSystemOutPort.
	 * Below the Outport port, inside the Subsystem, it propagates into an Inport.
	 */
	/* package */ static List<SimulinkBlock> getNextBlocksOutsideSubSystem(SimulinkBlock subSystemOutPort) {
		String portNumber = subSystemOutPort.getParameter("Port");
		// The Outport block's "Port" parameter names the matching out-port on the enclosing
		// subsystem block.
		SimulinkOutPort outPortOfSubSystem = subSystemOutPort.getParent().getOutPort(portNumber);
		if (outPortOfSubSystem == null) {
			// unlinked lines (e.g. inside referenced models whose connections are broken
			// after expanding the references)
			return Collections.emptyList();
		}
		Set<SimulinkLine> outgoingLines = outPortOfSubSystem.getLines();

		if (outgoingLines.size() == 0) {
			return Collections.emptyList();
		}
		List<SimulinkBlock> abstractDstBlocks = new ArrayList<>();
		for (SimulinkLine line : outgoingLines) {
			SimulinkInPort dstPort = line.getDstPort();
			// Dangling lines kept by the parser have no destination and contribute nothing.
			if (dstPort == null) {
				continue;
			}
			SimulinkBlock dstBlock = dstPort.getBlock();

			// A signal entering another subsystem is resolved to that subsystem's matching Inport
			// block, not to the subsystem itself. Only this one level is descended.
			if (dstBlock.getType().equals("SubSystem")) {
				Optional<SimulinkBlock> inportBlock = getNextBlockInsideSubSystem(line);
				inportBlock.ifPresent(abstractDstBlocks::add);
				continue;
			}
			abstractDstBlocks.add(dstBlock);
		}
		return abstractDstBlocks;
	}

	/**
	 * Determines the incoming block for a signal coming from a subSystemInPort (e.g.,
	 * InportBlock inside the subsystem ). This function cannot return a list of
	 * source blocks since there is only one possible source block.
	 */
	static SimulinkBlock getPreviousBlockOutsideSubSystem(SimulinkBlock subSystemInPort) {
		String portNumber = subSystemInPort.getParameter("Port");
		SimulinkInPort subSystemSrcPort = subSystemInPort.getParent().getInPort(portNumber);
		if (subSystemSrcPort == null) {
			return null;
		}
		SimulinkLine line = subSystemSrcPort.getLine();
		if (line == null) {
			return null;
		}
		SimulinkOutPort srcPort = line.getSrcPort();
		if (srcPort == null) {
			return null;
		}
		SimulinkBlock srcBlock = srcPort.getBlock();

		// A signal leaving a subsystem is resolved to the Outport block inside it that produces
		// the signal; null if none matches.
		if (srcBlock.getType().equals("SubSystem")) {
			Optional<SimulinkBlock> outportBlock = getPreviousBlockInsideSubSystem(line);
			return outportBlock.orElse(null);
		}
		return srcBlock;
	}

	/**
	 * Determines whether the block is a referenced library block (block of type
	 * SubSystem, parameter AncestorBlock must be set)
	 */
	static boolean isDisabledLibrary(SimulinkBlock block) {
		// Both conditions are required; a SubSystem without AncestorBlock is an ordinary
		// subsystem.
		return "SubSystem".equals(block.getType())
				&& block.getParameter("AncestorBlock") != null;
	}

	/**
	 * Determines the correct in-port Block inside a subsystem, to check properties or
	 * if a change should be applied to a signal going into the subsystem. This cannot
	 * return multiple blocks, since there is only one possible target block (cases of
	 * InheritedDestination are not handled)
	 */
	/* package */ static Optional<SimulinkBlock> getNextBlockInsideSubSystem(SimulinkLine line) {
		SimulinkInPort dstPort = line.getDstPort();
		if (dstPort == null) {
			return Optional.empty();
		}
		// The port index and the "Port" parameter are compared as strings.
		String portNumber = dstPort.getIndex();
		return dstPort.getBlock().getSubBlocks().stream().filter(
				block -> block.getType().equals("Inport") && block.getParameter("Port")
						.equals(portNumber)).findFirst();
	}

	/**
	 * Determines the out-port Block inside a subsystem from which a signal leaving
	 * the subsystem originates. This cannot return multiple blocks, since there is
	 * only one possible source block.
	 */
	private static Optional<SimulinkBlock> getPreviousBlockInsideSubSystem(SimulinkLine line) {
		SimulinkOutPort srcPort = line.getSrcPort();
		if (srcPort == null) {
			return Optional.empty();
		}

		String portNumber = srcPort.getIndex();
		return srcPort.getBlock().getSubBlocks().stream().filter(
				block -> block.getType().equals("Outport") &&
						block.getParameter("Port").equals(portNumber)).findFirst();
	}

	/**
	 * Parses a DataDictionary based on the given byte representation.
	 */
	public static PairList<String, List<SimulinkBusElement>> parseDataDictionaryFromData(String uniformPath,
			byte[] fileContent) throws IOException, SimulinkModelBuildingException {
		try (ByteArrayInputStream is = new ByteArrayInputStream(fileContent);
				SimulinkDataDictionaryParser builder = new SimulinkDataDictionaryParser(is, uniformPath);) {
			return builder.parse();
		}
	}

	/**
	 * Determines the block referenced by this subSystem, prioritizes
	 * AncestorBlock param in case of disabled libraries
	 */
	/* package */
	static SimulinkBlock getBlockReferencedBy(SimulinkBlock block, SimulinkModelInfoIndex sourceIndex,
			BinaryElementIndex elementIndex, ILogger logger) throws StorageException, IOException, SimulinkModelBuildingException {
		String sourceBlockPath = block.getSourceBlock();
		// Update source block if it's a disabled library
		if (SimulinkParsingAndDependencyUtils.isDisabledLibrary(block)) {
			// AncestorBlock takes precedence over the regular source block reference.
			sourceBlockPath = block.getParameter("AncestorBlock");
		}
		if (sourceBlockPath == null) {
			return null;
		}
		String sourceModel = SimulinkParsingAndDependencyUtils
				.getReferencedPath(sourceBlockPath, sourceIndex, false);
		SimulinkBlock sourceModelRoot = SimulinkParsingAndDependencyUtils
				.loadModel(sourceModel, elementIndex, logger);
		// Path: Reference Model/subSystem/innerSubSystem/InputPort/...
		String[] sourceElements = sourceBlockPath.split("/");
		// extract name of block inside given model by following the sourceBlockPath
		int i = 1;
		while (i < sourceElements.length && sourceModelRoot != null) {
			sourceModelRoot = sourceModelRoot.getSubBlock(sourceElements[i]);
			i++;
		}
		return sourceModelRoot;
	}

	/**
	 * Updates the current set of exported signals on a bus according to the bus
	 * creator parameter outDataTypeStr
	 *
	 * @param signalsExportedByBus current signal set
	 * @param dd the data dictionary index
	 * @return the updated signal set
	 */
	/* package */ static Set<SimulinkBusElement> updatePropagatedSignals(SimulinkBlock busCreator,
			Set<SimulinkBusElement> signalsExportedByBus, SimulinkDataDictionaryIndex dd) throws StorageException {
		String outDataTypeStr = busCreator.getParameter("OutDataTypeStr");
		// For example, "Bus: MyBus" becomes "MyBus".
		String busName = StringUtils.stripPrefix(outDataTypeStr, "Bus: ").trim();
		List<SimulinkBusElement> signals = null;
		// An inherited bus type passes every current signal through, so the filter below keeps the
		// whole set.
		if ("Inherit: auto".equals(busName)) {
			signals = new ArrayList<>(signalsExportedByBus);
		} else {
			signals = dd.getSignalsOnBus(busName);
		}
		if (signals == null || signals.isEmpty()) {
			// This branch clears the caller's set in place, while the other branch returns a new
			// set and leaves the argument untouched. Callers must use the return value.
			signalsExportedByBus.clear();
		} else {
			// filter exported signals to only allow signals which can pass the current bus
			List<SimulinkBusElement> protoSystemExportList = new ArrayList<>(signalsExportedByBus);
			// Keeps only signals that are both defined on the bus and present in the current set.
			signalsExportedByBus = signals.stream().filter(protoSystemExportList::contains)
					.collect(Collectors.toSet());
		}
		return signalsExportedByBus;
	}
	/**
	 * This method retrieves the out data type set for the provided block and port
	 * index.
	 *
	 * @param srcBlock The source block from which the signal type should be
	 * retrieved
	 * @param index The index of the port for which the type should be retrieved
	 * @return The type of the signal on the provided port of the given block
	 */
	/* package */ static String getSignalOutDataTypeForBlock(SimulinkBlock srcBlock, String index) {
		String outDataType = srcBlock.getParameter("OutDataTypeStr");
		if ("BusSelector".equals(srcBlock.getType())) {
			String selectedSignals = srcBlock.getParameter("OutputSignals");
			if (selectedSignals != null) {
				// selectedSignals contains names of all signals (comma separated)
				// whereas index points to the (exclusively) ONE selected type
				return selectedSignals.split(",")[Integer.parseInt(index) - 1];
			}
			return null;
		} else if (outDataType != null) {
			// Note that if bus signals are handed over to subsystem, the exported type is
			// Inherited: auto
			// however, in the case of a SimulinkReference, this information is important
			if (outDataType.equals("Inherit: auto") && !"Reference".equals(srcBlock.getType())) {
				return null;
			}
			outDataType = StringUtils.stripPrefix(outDataType, "Bus: ").trim();
		}
		return outDataType;
	}
}
