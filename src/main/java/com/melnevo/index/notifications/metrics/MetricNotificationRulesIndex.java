package com.melnevo.index.notifications.metrics;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/** Stores the metric notification rules of the users by user name. */
@Index(name = MetricNotificationRulesIndex.INDEX_NAME)
public class MetricNotificationRulesIndex extends SerializationBasedValueIndexBase<MetricNotificationRules>
		implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "metric-notification-rules";

	/** Constructor. */
	public MetricNotificationRulesIndex(IStore store) {
		super(store);
	}
}
