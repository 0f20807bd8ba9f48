package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.builder.SimulinkBusElement;

/** Index of the buses (bus name and bus elements) defined in each Simulink data dictionary, by uniform path. */
@Index(name = SimulinkDataDictionaryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class SimulinkDataDictionaryIndex
		extends SerializationBasedValueIndexBase<PairList<String, List<SimulinkBusElement>>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-data-dict";

	/** Constructor. */
	public SimulinkDataDictionaryIndex(IStore store) {
		super(store);
	}

	/** Stores the buses of a data dictionary; <code>null</code> removes the entry of the uniform path. */
	public void addOrUpdateDataDictionaryFile(String uniformPath, PairList<String, List<SimulinkBusElement>> buses)
			throws StorageException {
		if (buses == null) {
			removeValue(uniformPath);
		} else {
			setValue(uniformPath, buses);
		}
	}

	/** Removes the entries of the given data dictionaries. */
	public void deleteDataDictionaryFiles(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/**
	 * Returns the elements of the bus with the given name from the first data dictionary (in key order) defining it,
	 * or <code>null</code> if no dictionary defines it.
	 */
	public List<SimulinkBusElement> getSignalsOnBus(String busName) throws StorageException {
		for (Pair<String, PairList<String, List<SimulinkBusElement>>> entry : getAllEntries()) {
			PairList<String, List<SimulinkBusElement>> buses = entry.getSecond();
			for (int i = 0; i < buses.size(); i++) {
				if (buses.getFirst(i).equals(busName)) {
					return buses.getSecond(i);
				}
			}
		}
		return null;
	}
}
