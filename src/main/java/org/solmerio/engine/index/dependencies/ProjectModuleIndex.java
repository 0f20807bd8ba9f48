package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the project modules (see {@link IProjectModuleAnalyzer}): for the uniform path of each project file the
 * uniform paths of the files that belong to the module.
 */
@Index(name = ProjectModuleIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class ProjectModuleIndex extends SerializationBasedValueIndexBase<ArrayList<String>> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-modules";

	/** Constructor. */
	public ProjectModuleIndex(IStore store) {
		super(store);
	}
}
