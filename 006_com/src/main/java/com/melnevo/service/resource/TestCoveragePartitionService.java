/*
 * Lists, for one file at a given commit, each line coverage partition that holds coverage for it,
 * together with that coverage's timestamp. An architecture path prefix is first removed from the
 * path. All partitions and the coverage for the file in each of them are then read from the line
 * coverage index. The two lists are paired by position, and partitions without coverage are
 * skipped. The result is a JSON array of name and lastUpload pairs.
 */
package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testcoverage.LineCoverageIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for querying test coverage partitions
 */
@PublicApi(since = EMelnevoVersion.VERSION_5_3_0)
@Path("api/projects/{project}/test-coverage-partitions/{uniformPath: .*}")
public class TestCoveragePartitionService extends ApiBase {

	/** Gets line coverage partitions for an element. */
	@GET
	@Operation(summary = "Test Coverage Partitions", description = "Returns the line coverage partitions for an element.", tags = "Test Coverage")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestCoveragePartitionInfo> getTestCoveragePartitions(@PathParam("uniformPath") UniformPath uniformPath,
																	 @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// With the prefix removed, the coverage lookup uses the plain file path.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix((uniformPath));
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		LineCoverageIndex coverageIndex = openProjectIndex(LineCoverageIndex.class, historyAccessOption);
		List<String> partitions = coverageIndex.getPartitions();
		// The coverage list is requested with the partition list itself, so forEach below can pair
		// each partition with its entry.
		List<LineCoverageInfo> coverageInfos = coverageIndex.getAllCoverageForFile(partitions, uniformPath);

		List<TestCoveragePartitionInfo> result = new ArrayList<>();
		CollectionUtils.forEach(partitions, coverageInfos, (partition, coverageInfo) -> {
			// A null entry means that partition has no coverage for the file; e.g. partitions [a,
			// b] with entries [x, null] yield only a.
			if (coverageInfo != null) {
				TestCoveragePartitionInfo partitionInfo = new TestCoveragePartitionInfo(partition,
						coverageInfo.getTimestamp());
				result.add(partitionInfo);
			}
		});
		return result;
	}

	/** Metadata for the coverage in a single partition. */
	@ExportToJavaScript
	public static class TestCoveragePartitionInfo {
		/**
		 * Field names are fixed by the annotations, so renaming the Java fields does not change
		 * the JSON.
		 */
		@JsonProperty("name")
		private final String name;

		@JsonProperty("lastUpload")
		private final long lastUpload;

		/** Creates a new instance. */
		public TestCoveragePartitionInfo(String name, long lastUpload) {
			this.name = name;
			this.lastUpload = lastUpload;
		}
	}
}
