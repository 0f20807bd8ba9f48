package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** Utility methods for navigating Simulink models. */
public class SimulinkUtils {

	/** The names of the libraries shipped with MATLAB/Simulink (the first element of a "SourceBlock" path). */
	private static final Set<String> BUILT_IN_LIBRARIES = Set.of("simulink", "simulink_extras",
			"simulink_need_slupdate", "sflib", "eml_lib", "fixpt_lib", "fixpt_lib_4", "dspsigops", "dspsrcs4",
			"dspsnks4", "dsparch4", "dspmlti4", "dspstat3", "dspmtrx3", "dspbuff3", "dspxfrm3", "dspindex",
			"dspobslib", "hdlsllib", "commblks", "rtwlib", "sldvlib", "vnvlib", "powerlib", "ee_lib", "sm_lib",
			"simevents", "Stateflow");

	/** Returns whether the block is an Inport block. */
	public static boolean isInport(SimulinkBlock block) {
		return block.isOfType("Inport");
	}

	/** Returns whether the block is an Outport block. */
	public static boolean isOutport(SimulinkBlock block) {
		return block.isOfType("Outport");
	}

	/** Returns the out port connected to the given in port, or <code>null</code> if there is none. */
	public static SimulinkOutPort getConnectedOutPort(SimulinkInPort inPort) {
		if (inPort == null || inPort.getLine() == null) {
			return null;
		}
		return inPort.getLine().getSrcPort();
	}

	/** Lists all blocks below the given block (depth first, parents before children). */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock root) {
		return listBlocksDepthFirst(root, true, true);
	}

	/**
	 * Lists all blocks below the given block (depth first, parents before children).
	 *
	 * @param includeStateflowContent
	 *            whether the blocks inside Stateflow chart blocks are listed
	 * @param includeMaskedContent
	 *            whether the blocks inside masked subsystems (parameter "Mask" is "on") are listed
	 */
	public static List<SimulinkBlock> listBlocksDepthFirst(SimulinkBlock root, boolean includeStateflowContent,
			boolean includeMaskedContent) {
		List<SimulinkBlock> result = new ArrayList<>();
		collectBlocks(root, includeStateflowContent, includeMaskedContent, result);
		return result;
	}

	/** Adds the sub blocks of the given block to the result (see {@link #listBlocksDepthFirst(SimulinkBlock, boolean, boolean)}). */
	private static void collectBlocks(SimulinkBlock block, boolean includeStateflowContent,
			boolean includeMaskedContent, List<SimulinkBlock> result) {
		for (SimulinkBlock subBlock : block.getSubBlocks()) {
			result.add(subBlock);
			if (subBlock instanceof StateflowBlock && !includeStateflowContent) {
				continue;
			}
			if ("on".equals(subBlock.getParameter("Mask")) && !includeMaskedContent) {
				continue;
			}
			collectBlocks(subBlock, includeStateflowContent, includeMaskedContent, result);
		}
	}

	/**
	 * Lists all blocks of the given types below the given block (see
	 * {@link #listBlocksDepthFirst(SimulinkBlock, boolean, boolean)}).
	 */
	public static List<SimulinkBlock> listBlocksOfTypesDepthFirst(SimulinkBlock root, Set<String> types,
			boolean includeStateflowContent, boolean includeMaskedContent) {
		List<SimulinkBlock> result = new ArrayList<>();
		for (SimulinkBlock block : listBlocksDepthFirst(root, includeStateflowContent, includeMaskedContent)) {
			if (types.contains(block.getType())) {
				result.add(block);
			}
		}
		return result;
	}

	/**
	 * Returns whether the block references a block of a custom library, i.e. its "SourceBlock" parameter names a
	 * library that is not shipped with MATLAB/Simulink.
	 */
	public static boolean referencesCustomLibrary(SimulinkBlock block) {
		String sourceBlock = block.getSourceBlock();
		if (sourceBlock == null || sourceBlock.isEmpty()) {
			return false;
		}
		List<String> names = splitSimulinkId(sourceBlock);
		return !names.isEmpty() && !BUILT_IN_LIBRARIES.contains(names.get(0));
	}

	/**
	 * Splits a Simulink ID (block path) into the names of its elements. A double slash is an escaped slash within a
	 * name.
	 */
	public static List<String> splitSimulinkId(String id) {
		List<String> names = new ArrayList<>();
		if (id == null || id.isEmpty()) {
			return names;
		}
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			if (c == '/' && i + 1 < id.length() && id.charAt(i + 1) == '/') {
				current.append('/');
				i++;
			} else if (c == '/') {
				names.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		names.add(current.toString());
		return names;
	}

	/** Returns the first entry with the given name and type found in the given data dictionaries. */
	public static <T> Optional<T> findDataDictionaryEntry(List<SimulinkDataDictionary> dataDictionaries, String name,
			Class<T> type) {
		if (name == null) {
			return Optional.empty();
		}
		for (SimulinkDataDictionary dictionary : dataDictionaries) {
			Optional<T> entry = dictionary.getEntry(name, type);
			if (entry.isPresent()) {
				return entry;
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the transitions of the chart, including those within (nested) states, but not those of sub viewers of
	 * subchart states.
	 */
	public static List<StateflowTransition> getAllTransitions(StateflowChart chart) {
		List<StateflowTransition> transitions = new ArrayList<>(chart.getTransitions());
		collectTransitions(chart.getNodes(), transitions);
		return transitions;
	}

	/** Adds the transitions of the given nodes and their nested states. */
	private static void collectTransitions(List<StateflowNodeBase> nodes, List<StateflowTransition> transitions) {
		for (StateflowNodeBase node : nodes) {
			if (node instanceof StateflowState) {
				StateflowState state = (StateflowState) node;
				transitions.addAll(state.getTransitions());
				collectTransitions(state.getNodes(), transitions);
			}
		}
	}
}
