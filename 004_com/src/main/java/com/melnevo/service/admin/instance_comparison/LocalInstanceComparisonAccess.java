/*
 * Reads comparison data for the local instance straight from project storage instead of over HTTP.
 * Each getter wraps the project's storage system from the root provider in a new
 * SchemaAwareStorageSystem and opens the needed project index, and nothing is cached between
 * calls. Metric values and findings are read at the head of the project's default branch, while
 * the metric schema is read at the unbranched head. The project list is the one given at
 * construction, which the comparison service fills with the projects visible to the caller.
 */
package com.melnevo.service.admin.instance_comparison;

import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.repository.RepositoryActivitySummary;
import org.solmerio.engine.service.repository.RepositorySummaryService;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/** {@link IInstanceComparisonAccess} for the local instance. */
public class LocalInstanceComparisonAccess implements IInstanceComparisonAccess {

	/**
	 * Filled by copying from the constructor argument, so later changes to the caller's list do
	 * not change which projects are reported.
	 */
	private final List<String> projects = new ArrayList<>();
	private final ISolmeRioServiceInfo serviceInfo;
	private final ILogger logger;
	private final IStorageSystemProvider rootStorageSystemProvider;

	/** Constructor. */
	public LocalInstanceComparisonAccess(List<String> projects, ISolmeRioServiceInfo serviceInfo, ILogger logger) {
		this.projects.addAll(projects);
		this.serviceInfo = serviceInfo;
		this.logger = logger;

		// The provider is fetched once and reused for every project lookup.
		rootStorageSystemProvider = serviceInfo.getRootStorageSystemProvider();
	}

	@Override
	public List<String> getProjects() {
		// Returns a read-only view, so callers cannot change the stored project list.
		return CollectionUtils.asUnmodifiable(projects);
	}

	@Override
	public RepositoryActivitySummary getActivitySummary(String project) throws StorageException {
		// Builds the full activity summary from the project's repository log index.
		return RepositorySummaryService
				.buildFullSummary(getProjectStorageSystem(project).openProjectIndex(RepositoryLogIndex.class,
						null));
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(String project) throws StorageException {
		return getProjectStorageSystem(project).openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				HistoryAccessOption.readHeadUnbranched()).getPublicSchema();
	}

	@Override
	public MetricDirectoryEntry getRootMetricValues(String project) throws StorageException {
		// Reads the value stored under the empty-string key, at the default-branch head from
		// determineHead.
		return getProjectStorageSystem(project).openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				determineHead(project)).getValue("");
	}

	@Override
	public List<FindingsSummaryCategoryInfo> getFindingsSummary(String project) throws StorageException {
		// Findings come grouped by path and are flattened into one list before the summary is
		// calculated, so the path grouping does not affect the resulting counts.
		PairList<String, List<TrackedFinding>> findingsByPath = FindingsServiceUtils
				.getFindingsArchitectureAware(getProjectStorageSystem(project),
						determineHead(project), "", logger);

		List<TrackedFinding> findings = new ArrayList<>();
		findingsByPath.forEach((path, findingsForPath) -> findings.addAll(findingsForPath));

		return FindingsSummaryCalculator.createFindingsSummary(findings, false, serviceInfo);
	}

	/**
	 * Opens the commit descriptor index on every call to find the default branch name, so each
	 * getter that needs the head repeats this lookup.
	 */
	private HistoryAccessOption determineHead(String project) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = getProjectStorageSystem(project)
				.openProjectIndex(CommitDescriptorIndex.class, null);
		return HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());
	}

	/**
	 * Creates a new wrapper on each call; callers do not share storage state between index reads.
	 */
	private SchemaAwareStorageSystem getProjectStorageSystem(String project) throws StorageException {
		return new SchemaAwareStorageSystem(
				rootStorageSystemProvider.openStorageSystem(project));
	}
}
