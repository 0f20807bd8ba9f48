/*
 * Finds the library models behind a linked Simulink block. It reads the block's SourceBlock
 * reference, maps it to uniform paths through the model info index, and loads each path lazily.
 */
package com.melnevo.index.simulink.signal_type;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

public class SimulinkLibraryLoader {

	private final SimulinkModelInfoIndex simulinkModelInfoIndex;
	private final LazyModelLoader modelLoader;

	public SimulinkLibraryLoader(LazyModelLoader lazyModelLoader, SimulinkModelInfoIndex index) {
		simulinkModelInfoIndex = index;
		modelLoader = lazyModelLoader;
	}

	public List<SimulinkModel> loadLibraryFromBlock(SimulinkBlock block) throws StorageException {
		String blockId = block.getParameter("SourceBlock");
		List<SimulinkModel> models = new ArrayList<>();

		// A block without a SourceBlock parameter is not a library link and yields an empty list.
		if (blockId == null) {
			return models;
		}
		// Escaped line breaks in the block id are replaced by spaces
		blockId = blockId.replaceAll("\\\\n", " ");

		List<String> uniformPaths = simulinkModelInfoIndex.getUniformPathsForBlockId(blockId);
		for (String uniformPath : uniformPaths) {
			// Paths for which the loader returns no model are skipped, so the list may be shorter
			// than uniformPaths.
			modelLoader.getModelByUniformPath(uniformPath).ifPresent(models::add);
		}
		
		return models;
	}
}
