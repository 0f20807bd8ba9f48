package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the aggregated metric values of each directory and file ({@link MetricDirectoryEntry}) by uniform path; the
 * root has the empty path. The values follow the schema of the corresponding {@link MetricSchemaIndex}.
 */
@Index(name = MetricDirectoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MetricDirectoryIndex extends SerializationBasedValueIndexBase<MetricDirectoryEntry>
		implements IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "metrics-dir";

	/** Constructor. */
	public MetricDirectoryIndex(IStore store) {
		super(store);
	}
}
