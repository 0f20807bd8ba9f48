package com.melnevo.index.testgap.javascript;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Stores, for each application version with uploaded source maps, the commit the source maps were uploaded for.
 */
@Index(name = JavaScriptSourceMapVersionIndex.INDEX_NAME)
public class JavaScriptSourceMapVersionIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "javascript-source-map-versions";

	/** Constructor. */
	public JavaScriptSourceMapVersionIndex(IStore store) {
		super(store);
	}

	/** Stores the commit of the given application version. A different earlier commit is replaced with a warning. */
	public void insertVersionTimestamp(String version, CommitDescriptor commit, ILogger logger)
			throws StorageException {
		CommitDescriptor existingCommit = getValue(version);
		if (existingCommit != null && !existingCommit.equals(commit)) {
			logger.warn("Source maps of version " + version + " were uploaded for " + existingCommit
					+ " before and are now associated with " + commit + ".");
		}
		setValue(version, commit);
	}
}
