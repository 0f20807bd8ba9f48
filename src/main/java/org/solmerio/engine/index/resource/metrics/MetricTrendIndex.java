package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Index of the metric values (in the order of the metric schema) of each directory and file per commit, from which the
 * metric history of a resource is read.
 */
@Index(name = MetricTrendIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class MetricTrendIndex extends TrendIndexBase<Object[]> implements IProjectIndexWithDynamicName {

	/** The name of the index. */
	public static final String INDEX_NAME = "metric-trend";

	/** Constructor. */
	public MetricTrendIndex(IStore store) {
		super(store);
	}
}
