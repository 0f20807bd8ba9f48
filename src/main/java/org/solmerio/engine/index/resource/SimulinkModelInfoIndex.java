package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.shared.SimulinkModelInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Index of the {@link SimulinkModelInfo} (model name and IDs of the visual elements) of each Simulink model, by
 * uniform path. Allows looking up the models that contain a block ID.
 */
@Index(name = SimulinkModelInfoIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class SimulinkModelInfoIndex extends SerializationBasedValueIndexBase<SimulinkModelInfo>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-model-info";

	/** Constructor. */
	public SimulinkModelInfoIndex(IStore store) {
		super(store);
	}

	/** Stores the info of the given model; a <code>null</code> model removes the entry of the uniform path. */
	public void addOrUpdateModel(String uniformPath, SimulinkModel model) throws StorageException {
		if (model == null) {
			removeValue(uniformPath);
		} else {
			setValue(uniformPath, new SimulinkModelInfo(model));
		}
	}

	/** Removes the entries of the given uniform paths. */
	public void removeByUniformPaths(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the names of all models in the index. */
	public Set<String> getAllModelNames() throws StorageException {
		Set<String> names = new TreeSet<>();
		for (Pair<String, SimulinkModelInfo> entry : getAllEntries()) {
			names.add(entry.getSecond().getModelName());
		}
		return names;
	}

	/**
	 * Returns the uniform paths of the models that contain an element with the given ID (e.g. "lib/Sub/Block"), or
	 * whose name is the given ID. The paths are sorted.
	 */
	public List<String> getUniformPathsForBlockId(String blockId) throws StorageException {
		List<String> uniformPaths = new ArrayList<>();
		for (Pair<String, SimulinkModelInfo> entry : getAllEntries()) {
			SimulinkModelInfo info = entry.getSecond();
			if (info.getModelName().equals(blockId) || Collections.binarySearch(info.getBlockIds(), blockId) >= 0) {
				uniformPaths.add(entry.getFirst());
			}
		}
		Collections.sort(uniformPaths);
		return uniformPaths;
	}
}
