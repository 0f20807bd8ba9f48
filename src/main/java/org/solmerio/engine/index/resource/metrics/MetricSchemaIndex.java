package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Stores the {@link MetricDirectorySchema} that describes the values of the metric directory entries, one for all
 * branches.
 */
@Index(name = MetricSchemaIndex.INDEX_NAME)
public class MetricSchemaIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "metric-schema";

	/** The key of the public schema. */
	private static final String PUBLIC_SCHEMA_KEY = "public-schema";

	/** Constructor. */
	public MetricSchemaIndex(IStore store) {
		super(store);
	}

	/** Returns the schema shown to users; an empty schema if none is stored. */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		byte[] value = store.getWithString(PUBLIC_SCHEMA_KEY);
		if (value == null) {
			return new MetricDirectorySchema();
		}
		return StorageUtils.deserialize(value);
	}

	/** Stores the schema shown to users. */
	public void setPublicSchema(MetricDirectorySchema schema) throws StorageException {
		store.putWithString(PUBLIC_SCHEMA_KEY, StorageUtils.serialize(schema));
	}
}
