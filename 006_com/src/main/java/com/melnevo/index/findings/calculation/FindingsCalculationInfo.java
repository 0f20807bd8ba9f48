/*
 * Holds the three inputs a findings summary calculation reads from storage: a project name, the
 * project's schema-aware storage system and a storage layer, each set once by a constructor and
 * returned by a getter.
 */
package com.melnevo.index.findings.calculation;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;

/**
 * Collects the console parameter for the {@link FindingsSummaryCalculator}.
 */
public class FindingsCalculationInfo {

	private final String projectName;
	private final SchemaAwareStorageSystem projectStorageSystem;
	private final StorageLayer storageLayer;

	/** Constructor. */
	public FindingsCalculationInfo(ISolmeRioServiceInfo serviceInfo) {
		// The service info's project id becomes the project name, so a caller holding only a
		// service info gets the same holder as one passing explicit values.
		this(serviceInfo.getProjectId(), serviceInfo.getProjectStorageSystem(), serviceInfo.getStorageLayer());
	}

	/** Constructor. */
	public FindingsCalculationInfo(String projectName, SchemaAwareStorageSystem projectStorageSystem,
			StorageLayer storageLayer) {
		this.projectName = projectName;
		this.projectStorageSystem = projectStorageSystem;
		this.storageLayer = storageLayer;
	}

	/** Return project name for the calculation. */
	public String getProjectName() {
		return projectName;
	}

	/** Return StorageLayer. */
	public StorageLayer getStorageLayer() {
		return storageLayer;
	}

	/** Return {@link SchemaAwareStorageSystem} for the calculation. */
	public SchemaAwareStorageSystem getProjectStorageSystem() {
		return projectStorageSystem;
	}
}
