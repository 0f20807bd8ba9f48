/*
 * Serves a global web request that returns, as a list of project ids paired with partition names,
 * the test coverage partitions known for projects. With no project given, it covers every project
 * that is not being deleted or reanalyzed, reading each project's external-analysis partition
 * index. With a project given, the id or alias is resolved and a single-entry list is returned.
 * That entry is taken from the method test index at the head of a branch when a branch parameter
 * is present, and otherwise from the external-analysis partition index.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns a list of {@link ProjectPartitionsInfo} which holds information about the test coverage partitions for
 * each project. If a branch is given, the partitions on the head of that branch are returned.
 */
@ASolmeRioService(id = TgaPartitionsService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns a list of ProjectPartitionInfo objects")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ProjectPartitionInfo>", description = "Returns a list ProjectPartitionInfo objects. Each object tells a projectId and test partitions.")
@ASolmeRioServiceParameterDocs({

		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET,
						   name = TgaPartitionsService.BRANCH_PARAMETER,
						   description = "The branch name for the partitions. If not set, returns partitions across all branches of a projectId."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET,
						   name = TgaPartitionsService.PROJECT_PARAMETER,
						   description = "The projectId id or alias for which to fetch the partition info. If empty, all projects are considered.") })
public class TgaPartitionsService extends SolmeRioServiceBase {

	/** The name of the service */
	public static final String SERVICE_NAME = "test-partitions";

	/** Optional parameter for the branch name of the partitions. */
	public static final String BRANCH_PARAMETER = "branch";

	/** Optional parameter for the project id or alias. */
	public static final String PROJECT_PARAMETER = "project";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Only GET requests are accepted by this service.
		query.checkMethod(EHttpMethod.GET);
		String unresolvedProject = query.getStringParameter(PROJECT_PARAMETER);

		// Without a project value, partitions of all projects are returned, and any branch
		// parameter is not consulted.
		if (StringUtils.isEmpty(unresolvedProject)) {
			return serializeObjectToHttp(getProjectPartitions(), query);
		} else {
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
			ProjectInfo projectInfo = projectIndex.resolveProject(unresolvedProject);
			// The presence of the branch key, not its value, selects the branch-specific path.
			if (query.getParameters().containsKey(BRANCH_PARAMETER)) {
				MethodLastTestedIndex methodLastTestedIndex = getProjectStorageSystem(projectInfo.getId())
						.openProjectIndex(MethodLastTestedIndex.class,
								HistoryAccessOption.readHead(query.getStringParameter(BRANCH_PARAMETER)));
				// Partitions on this path are sorted before they are returned, while the other
				// paths pass on the list in the index's order.
				List<ProjectPartitionsInfo> projectPartitions = Collections.singletonList(new ProjectPartitionsInfo(
						projectInfo.getId(), CollectionUtils.sort(methodLastTestedIndex.getPartitions())));
				return serializeObjectToHttp(projectPartitions, query);
			} else {
				// Without a branch, partitions come from the project's external-analysis partition
				// index, opened without a history access option.
				ExternalAnalysisPartitionIndex partitionIndex = getProjectStorageSystem(projectInfo.getId())
						.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
				return serializeObjectToHttp(
						Collections.singletonList(
								new ProjectPartitionsInfo(projectInfo.getId(), partitionIndex.getCoveragePartitions())),
						query);
			}

		}
	}

	private List<ProjectPartitionsInfo> getProjectPartitions() throws StorageException {
		List<ProjectPartitionsInfo> projectPartitions = new ArrayList<>();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		// Projects are visited in the order of the project index's entries, using the second
		// element of each entry.
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Projects that are being deleted or reanalyzed are left out of the result entirely,
			// so the list can hold fewer entries than the index.
			if (!projectInfo.isDeletingOrReanalyzing()) {
				ExternalAnalysisPartitionIndex partitionIndex = getProjectStorageSystem(projectInfo.getId())
						.openProjectIndex(ExternalAnalysisPartitionIndex.class, null);
				projectPartitions.add(new ProjectPartitionsInfo(projectInfo.getId(), partitionIndex.getCoveragePartitions()));
			}
		}
		return projectPartitions;
	}
}
