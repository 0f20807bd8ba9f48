package org.solmerio.engine.index.resource;

import java.util.List;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Index of the {@link ContainerInfo}s (directories with their children) by uniform path; the root has the empty path. */
@Index(name = ContainerIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class ContainerIndex extends SerializationBasedValueIndexBase<ContainerInfo> implements IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "dir";

	/** Constructor. */
	public ContainerIndex(IStore store) {
		super(store);
	}

	/** Returns the resource type of the path: a directory if it has a container info, otherwise a file. */
	public EResourceType getResourceType(String uniformPath) throws StorageException {
		if (hasValue(uniformPath)) {
			return EResourceType.DIRECTORY;
		}
		return EResourceType.FILE;
	}

	/**
	 * Returns the resource type of each path, in the order of the paths: paths with a container info are directories,
	 * all others files.
	 */
	public PairList<String, EResourceType> getResourceTypes(List<String> uniformPaths) throws StorageException {
		List<ContainerInfo> containers = getValues(uniformPaths);
		PairList<String, EResourceType> result = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			if (containers.get(i) == null) {
				result.add(uniformPaths.get(i), EResourceType.FILE);
			} else {
				result.add(uniformPaths.get(i), EResourceType.DIRECTORY);
			}
		}
		return result;
	}
}
