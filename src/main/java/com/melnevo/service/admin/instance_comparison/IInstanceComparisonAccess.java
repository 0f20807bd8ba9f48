package com.melnevo.service.admin.instance_comparison;

import java.util.List;

import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Access to the data of one instance (the local one or a remote one) that is compared with another instance. */
public interface IInstanceComparisonAccess {

	/** Returns the ids of the projects to compare. */
	List<String> getProjects() throws ServiceCallException, StorageException;

	/** Returns the repository activity summary of the given project. */
	RepositoryActivitySummary getActivitySummary(String project) throws ServiceCallException, StorageException;

	/** Returns the metric schema of the root of the given project. */
	MetricDirectorySchema getMetricDirectorySchema(String project) throws ServiceCallException, StorageException;

	/** Returns the metric values of the root of the given project. */
	MetricDirectoryEntry getRootMetricValues(String project) throws ServiceCallException, StorageException;

	/** Returns the findings summary of the given project. */
	List<FindingsSummaryCategoryInfo> getFindingsSummary(String project)
			throws ServiceCallException, StorageException;
}
