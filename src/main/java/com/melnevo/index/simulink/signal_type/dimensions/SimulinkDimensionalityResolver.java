package com.melnevo.index.simulink.signal_type.dimensions;

import com.melnevo.index.simulink.signal_type.SimulinkLibraryLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Resolves the dimensions of the output signals of the blocks of a Simulink model. Dimensions are read from the
 * "PortDimensions" parameter and from the values of Constant blocks, and then propagated along the lines: a Mux
 * outputs a vector of the summed input widths, other blocks output the dimensions of their first input, Inports and
 * Outports of subsystems pass the dimensions across the subsystem boundary, and blocks referencing custom libraries
 * get the out port dimensions of the library model. Dimensions are written like "1", "3" or "[2 3]".
 */
public class SimulinkDimensionalityResolver {

	/** The uniform paths of the models being resolved by this thread (guards against cyclic references). */
	private static final ThreadLocal<Set<String>> MODELS_IN_PROGRESS = ThreadLocal.withInitial(HashSet::new);

	/** The model. */
	private final SimulinkModel model;

	/** Loader for library models. */
	private final SimulinkLibraryLoader libraryLoader;

	/** The resolved dimensions that are updated. */
	private final SimulinkResolvedDimensions resolvedDimensions;

	/** The resolvers of embedded (library) models by uniform path. */
	private final Map<String, SimulinkDimensionalityResolver> resolversForEmbeddedModels;

	/** The dimensions of the Outport blocks of a library model by port number. */
	private final Map<String, String> outPortDimensions = new LinkedHashMap<>();

	/** Constructor for a model whose embedded models have not been resolved. */
	public SimulinkDimensionalityResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
			SimulinkResolvedDimensions resolvedDimensions) {
		this(model, libraryLoader, resolvedDimensions, new HashMap<>());
	}

	/** Constructor. */
	public SimulinkDimensionalityResolver(SimulinkModel model, SimulinkLibraryLoader libraryLoader,
			SimulinkResolvedDimensions resolvedDimensions,
			Map<String, SimulinkDimensionalityResolver> resolversForEmbeddedModels) {
		this.model = model;
		this.libraryLoader = libraryLoader;
		this.resolvedDimensions = resolvedDimensions;
		this.resolversForEmbeddedModels = resolversForEmbeddedModels;
	}

	/**
	 * Resolves the dimensions of the model.
	 *
	 * @return the resolved dimensions of this model and of all embedded models, by uniform path
	 */
	public Map<String, SimulinkResolvedDimensions> resolveDimensions() throws StorageException {
		Set<String> inProgress = MODELS_IN_PROGRESS.get();
		inProgress.add(model.getUniformPath());
		try {
			List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, true, true);
			for (SimulinkBlock block : blocks) {
				resolveInPlace(block);
			}
			boolean changed = true;
			while (changed) {
				changed = false;
				for (SimulinkBlock block : blocks) {
					changed |= resolveFromInputs(block);
				}
			}
			for (SimulinkBlock block : blocks) {
				if (SimulinkUtils.isOutport(block) && block.getParent() == model) {
					String dimensions = getFirstDimensions(block);
					if (dimensions != null) {
						outPortDimensions.put(block.getParameter("Port"), dimensions);
					}
				}
			}
		} finally {
			inProgress.remove(model.getUniformPath());
		}
		Map<String, SimulinkResolvedDimensions> result = new HashMap<>();
		result.put(model.getUniformPath(), resolvedDimensions);
		resolversForEmbeddedModels.forEach((uniformPath, resolver) -> result.put(uniformPath, resolver.resolvedDimensions));
		return result;
	}

	/** Sets the dimensions given by the block's parameters. */
	private void resolveInPlace(SimulinkBlock block) {
		String dimensions = block.getParameter("PortDimensions");
		if (dimensions != null && !"-1".equals(dimensions.trim())) {
			setDimensions(block, normalize(dimensions));
		} else if (block.isOfType("Constant") && block.getParameter("Value") != null) {
			setDimensions(block, getDimensionsOfValue(block.getParameter("Value")));
		}
	}

	/** Tries to derive the dimensions of the block from its inputs. Returns whether dimensions were set. */
	private boolean resolveFromInputs(SimulinkBlock block) throws StorageException {
		if (SimulinkUtils.isOutport(block) && block.getParent() != model) {
			String dimensions = getFirstDimensions(block);
			if (dimensions == null) {
				dimensions = getInputDimensions(block.getInPort("1"));
				if (dimensions == null) {
					return false;
				}
				setDimensions(block, dimensions);
			}
			String portNumber = block.getParameter("Port");
			if (resolvedDimensions.getDimensions(block.getParent(), portNumber) != null) {
				return false;
			}
			resolvedDimensions.setDimensions(block.getParent(), portNumber, dimensions);
			return true;
		}
		if (getFirstDimensions(block) != null || block.hasSubBlocks()) {
			return false;
		}
		if (block.isOfType("Reference") && SimulinkUtils.referencesCustomLibrary(block)) {
			return resolveLibraryBlock(block);
		}
		String dimensions;
		if (SimulinkUtils.isInport(block) && block.getParent() != model) {
			dimensions = getInputDimensions(block.getParent().getInPort(block.getParameter("Port")));
		} else if (block.isOfType("Mux")) {
			dimensions = getMuxDimensions(block);
		} else if (block.getInPorts().isEmpty()) {
			dimensions = null;
		} else {
			dimensions = getInputDimensions(block.getInPort("1"));
		}
		if (dimensions == null) {
			return false;
		}
		setDimensions(block, dimensions);
		return true;
	}

	/** Returns the summed width of the Mux inputs, or <code>null</code> if an input is unknown or a matrix. */
	private String getMuxDimensions(SimulinkBlock block) {
		int width = 0;
		for (SimulinkInPort inPort : block.getInPorts()) {
			String dimensions = getInputDimensions(inPort);
			if (dimensions == null || !dimensions.matches("\\d+")) {
				return null;
			}
			width += Integer.parseInt(dimensions);
		}
		return String.valueOf(width);
	}

	/** Sets the library's out port dimensions on the block referencing it. Returns whether dimensions were set. */
	private boolean resolveLibraryBlock(SimulinkBlock block) throws StorageException {
		boolean changed = false;
		for (SimulinkModel library : libraryLoader.loadLibraryFromBlock(block)) {
			if (MODELS_IN_PROGRESS.get().contains(library.getUniformPath())) {
				continue;
			}
			SimulinkDimensionalityResolver resolver = resolversForEmbeddedModels.get(library.getUniformPath());
			if (resolver == null) {
				resolver = new SimulinkDimensionalityResolver(library, libraryLoader, new SimulinkResolvedDimensions(),
						resolversForEmbeddedModels);
				resolversForEmbeddedModels.put(library.getUniformPath(), resolver);
			}
			if (resolver.outPortDimensions.isEmpty()) {
				resolver.resolveDimensions();
			}
			for (Map.Entry<String, String> entry : resolver.outPortDimensions.entrySet()) {
				if (block.getOutPort(entry.getKey()) != null
						&& resolvedDimensions.getDimensions(block, entry.getKey()) == null) {
					resolvedDimensions.setDimensions(block, entry.getKey(), entry.getValue());
					changed = true;
				}
			}
		}
		return changed;
	}

	/** Returns the dimensions of the signal entering the in port, or <code>null</code> if unknown. */
	private String getInputDimensions(SimulinkInPort inPort) {
		SimulinkOutPort source = SimulinkUtils.getConnectedOutPort(inPort);
		if (source == null) {
			return null;
		}
		return resolvedDimensions.getDimensions(source.getBlock(), source.getIndex());
	}

	/** Returns the dimensions of the block's first out port (or of port "1"), or <code>null</code>. */
	private String getFirstDimensions(SimulinkBlock block) {
		List<String> dimensions = new ArrayList<>(resolvedDimensions.getDimensionsForAllPorts(block));
		if (dimensions.isEmpty()) {
			return null;
		}
		return dimensions.get(0);
	}

	/** Sets the dimensions of all out ports of the block (of port "1" if it has none). */
	private void setDimensions(SimulinkBlock block, String dimensions) {
		if (block.getOutPorts().isEmpty()) {
			resolvedDimensions.setDimensions(block, "1", dimensions);
			return;
		}
		for (SimulinkOutPort port : block.getOutPorts()) {
			resolvedDimensions.setDimensions(block, port.getIndex(), dimensions);
		}
	}

	/** Normalizes a dimensions parameter: "[3]" or "3" gives "3", "[2 3]" or "[2,3]" gives "[2 3]". */
	private static String normalize(String dimensions) {
		String[] parts = dimensions.replaceAll("[\\[\\]]", " ").trim().split("[\\s,]+");
		if (parts.length == 1) {
			return parts[0];
		}
		return "[" + String.join(" ", parts) + "]";
	}

	/**
	 * Returns the dimensions of a MATLAB value: "1" for scalars and names, the element count for row or column
	 * vectors ("[1 2 3]"), and "[rows columns]" for matrices ("[1 2; 3 4]").
	 */
	private static String getDimensionsOfValue(String value) {
		String trimmed = value.trim();
		if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) {
			return "1";
		}
		String content = trimmed.substring(1, trimmed.length() - 1).trim();
		if (content.isEmpty()) {
			return "0";
		}
		String[] rows = content.split(";");
		int columns = rows[0].trim().split("[\\s,]+").length;
		if (rows.length == 1) {
			return String.valueOf(columns);
		}
		if (columns == 1) {
			return String.valueOf(rows.length);
		}
		return "[" + rows.length + " " + columns + "]";
	}
}
