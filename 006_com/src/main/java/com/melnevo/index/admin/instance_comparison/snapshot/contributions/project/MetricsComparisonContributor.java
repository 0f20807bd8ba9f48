/*
 * Reads a project's metric schema and its metric values, and wraps both in a
 * MetricsComparisonContribution. That class pairs them by index into a map from metric name to
 * value. createComparisonInput reads both from the project's own indexes.
 * createComparisonInputLegacy fetches both from a server's services.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;

/**
 * Extracts the metrics of a project to compare them across Melnevo instances.
 */
public class MetricsComparisonContributor extends ProjectComparisonContributorBase {

	/** Constructor */
	public MetricsComparisonContributor(StorageLayer storageLayer, String projectId, String projectAlias,
			long endTimestamp) {
		super(storageLayer, endTimestamp, projectId, projectAlias);
	}

	/** {@inheritDoc} */
	@Override
	public MetricsComparisonContribution createComparisonInput() throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = getProjectStorageSystem();
		return new MetricsComparisonContribution("Metrics", projectAlias,
				projectStorageSystem
						.openProjectIndex(MetricSchemaIndex.class, "metric-schema", getHistoryAccessOptionUnbranched())
						.getPublicSchema(),
				projectStorageSystem
						.openProjectIndex(MetricDirectoryIndex.class, "metrics-dir", getHistoryAccessOption())
						.getValue(""));
	}

	/** {@inheritDoc} */
	@Override
	public MetricsComparisonContribution createComparisonInputLegacy(ServerDetails serverDetails)
			throws ServiceCallException {
		ServiceClient client = new ServiceClient();
		// The commit is built once and used for both calls. The server's default branch name is
		// fetched only once, and the schema and the values come from the same branch and
		// timestamp.
		CommitDescriptor defaultBranchCommitDescriptor = getCommitDescriptorDefaultBranch(serverDetails);
		return new MetricsComparisonContribution("Metrics", projectAlias,
				client.getMetricsSchema(getProjectId(), serverDetails, defaultBranchCommitDescriptor),
				client.getResourceMetrics("", getProjectId(), serverDetails, defaultBranchCommitDescriptor));
	}
}
