package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Caches the work item types of each Polarion project, as read from the Polarion server.
 */
@Index(name = PolarionWorkItemTypeIndex.INDEX_NAME)
public class PolarionWorkItemTypeIndex extends SerializationBasedValueIndexBase<ArrayList<PolarionWorkItemType>> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "polarion-work-item-types";

	/** Constructor. */
	public PolarionWorkItemTypeIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the work item types of the given Polarion project. */
	public static String buildPolarionIndexKey(String projectId) {
		return "work-item-types#" + projectId;
	}

	/** Stores the work item types under the given key, see {@link #buildPolarionIndexKey(String)}. */
	public void storeWorkItemTypes(String key, ArrayList<PolarionWorkItemType> workItemTypes) throws StorageException {
		setValue(key, workItemTypes);
	}
}
