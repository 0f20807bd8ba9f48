package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.query.CoverageSourceOptions;
import com.melnevo.index.testgap.query.TgaRequestUtils;

import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * The options of a {@link TestGapServiceBase} query: the target as path prefix, the baseline and end commits, the
 * coverage partitions, execution-only mode and the cross-annotation projects (see {@link CoverageSourceOptions}).
 */
public class TestGapServiceOptions {

	/** The coverage partitions to consider (those of the query that the index holds). */
	public final List<String> partitions;

	/** The uniform path prefix of the methods (the query's target). */
	public final String pathPrefix;

	/** The baseline commit. */
	public final CommitDescriptor baselineCommit;

	/** Whether only the execution of methods is assessed. */
	public final boolean executionOnly;

	/** The executed-method indexes of the cross-annotation projects. */
	public final List<ExecutedMethodIndex> crossAnnotationIndexes;

	/** The end commit. */
	private final CommitDescriptor endCommit;

	/** Constructor: reads the options from the query of the service. */
	public TestGapServiceOptions(TestGapServiceBase service, HttpQuery query)
			throws ServiceException, StorageException {
		ISolmeRioServiceInfo serviceInfo = service.getServiceInfo();
		IFactory<CommitDescriptorIndex, StorageException> commits = () -> serviceInfo.getProjectStorageSystem()
				.openProjectIndex(CommitDescriptorIndex.class, null);
		baselineCommit = TimeIntervalBasedServiceUtils.getBaselineCommit(query, commits);
		endCommit = TimeIntervalBasedServiceUtils.getEndCommit(query, commits);
		pathPrefix = query.getTarget();
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);
		executionOnly = coverageSourceOptions.isExecutionOnly();
		partitions = coverageSourceOptions.getPartitions(serviceInfo.getProjectStorageSystem()
				.openProjectIndex(MethodLastTestedIndex.class, readAccessAtEndCommit()));
		crossAnnotationIndexes = TgaRequestUtils.getCrossAnnotationIndexes(
				coverageSourceOptions.getCrossAnnotationProjects(
						serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class, null)),
				ExecutedMethodIndex.class, serviceInfo.getStorageLayer()).extractSecondList();
	}

	/** Returns the read access to the project's indexes at the end commit. */
	public HistoryAccessOption readAccessAtEndCommit() {
		return HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp());
	}
}
