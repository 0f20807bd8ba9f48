package com.melnevo.index.metrics.assessment.context;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.shared.data.User;

/** The context in which metrics are evaluated: the storage of the project and the instance, and the current user. */
public interface IMetricEvaluationContext {

	/** Returns the storage system of the project whose metrics are evaluated. */
	SchemaAwareStorageSystem getProjectStorageSystem();

	/** Returns the global storage system. */
	SchemaAwareStorageSystem getGlobalStorageSystem();

	/** Returns the user for whom the metrics are evaluated (e.g. queries that name the current user). */
	User getUser();
}
