package com.melnevo.index.metrics.assessment.context;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.shared.data.User;

/** Evaluation context of a service call: the storage of the called project and the calling user. */
public class MetricEvaluationContext implements IMetricEvaluationContext {

	/** The information of the service call. */
	private final ISolmeRioServiceInfo serviceInfo;

	/** The user. */
	private final User user;

	/**
	 * Constructor.
	 * 
	 * @param uniformPath
	 *            the path below which metrics are evaluated (empty for all); the storage systems give access to the
	 *            whole project.
	 */
	public MetricEvaluationContext(ISolmeRioServiceInfo serviceInfo, String uniformPath, User user) {
		this.serviceInfo = serviceInfo;
		this.user = user;
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return serviceInfo.getProjectStorageSystem();
	}

	/** {@inheritDoc} */
	@Override
	public SchemaAwareStorageSystem getGlobalStorageSystem() {
		return serviceInfo.getGlobalStorageSystem();
	}

	/** {@inheritDoc} */
	@Override
	public User getUser() {
		return user;
	}
}
