package org.solmerio.engine.index.resource;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index of the {@link EExtendedResourceType}s of resources by uniform path. */
@Index(name = ExtendedResourceTypeIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ExtendedResourceTypeIndex extends SerializationBasedValueIndexBase<EnumSet<EExtendedResourceType>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "extended-resource-types";

	/** Constructor. */
	public ExtendedResourceTypeIndex(IStore store) {
		super(store);
	}

	/** Returns the types of the resource (empty if none). */
	public EnumSet<EExtendedResourceType> getResourceTypes(String uniformPath) throws StorageException {
		EnumSet<EExtendedResourceType> types = getValue(uniformPath);
		if (types == null) {
			return EnumSet.noneOf(EExtendedResourceType.class);
		}
		return types;
	}

	/** Returns the types of each resource (empty sets for resources without types), in the order of the paths. */
	public List<EnumSet<EExtendedResourceType>> getAllResourceTypes(List<String> uniformPaths)
			throws StorageException {
		List<EnumSet<EExtendedResourceType>> result = new ArrayList<>();
		for (EnumSet<EExtendedResourceType> types : getValues(uniformPaths)) {
			if (types == null) {
				result.add(EnumSet.noneOf(EExtendedResourceType.class));
			} else {
				result.add(types);
			}
		}
		return result;
	}

	/** Adds the type to the types of each resource. */
	public void addResourceType(List<String> uniformPaths, EExtendedResourceType type) throws StorageException {
		List<EnumSet<EExtendedResourceType>> existing = getAllResourceTypes(uniformPaths);
		PairList<String, EnumSet<EExtendedResourceType>> updated = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			EnumSet<EExtendedResourceType> types = EnumSet.copyOf(existing.get(i));
			types.add(type);
			updated.add(uniformPaths.get(i), types);
		}
		setValues(updated);
	}

	/** Removes all types of the resources. */
	public void removeEntries(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
