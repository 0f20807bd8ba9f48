package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns resource information for a resource or a resource subtree.
 */
@ASolmeRioService(id = "dir", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the resource/directory information for a resource or " + "a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ContainerInfo or List<ContainerInfo>", description = "Returns the directory record for the resource provided after the slash. For recursive queries, returns a list with all records of directories found in the sub-tree.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = ResourceInfoService.FOLDER_TYPE_PARAMETER, methods = {
				EHttpMethod.GET }, description = "This parameter specifies the type of the folder which is either '-code-' or '-architectures-' or empty. If it is empty, all folders will be returned."),
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and "
				+ "results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
				+ "(in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, followed by a colon.") })
public class ResourceInfoService extends AnalysisAwareQueryBasedCachingService {

	/** Parameter name for the folder type */
	public static final String FOLDER_TYPE_PARAMETER = "folder-type";

	/** Value that denotes that code paths should be returned */
	public static final String FOLDER_TYPE_CODE = "-code-";

	/** Value that denotes that architecture paths should be returned */
	public static final String FOLDER_TYPE_ARCHITECTURES = "-architectures-";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();

		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		// Issue metric paths are answered from the issue metric index before any history option is
		// evaluated. The folder-type and recursive parameters do not apply to them.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return serializeObjectToHttp(openProjectIndex(IssueMetricIndex.class, null)
					.getContainerInfoForPath(uniformPath), query);
		}

		ContainerIndex index = ResourceServiceUtils.openContainerIndex(uniformPath, getProjectStorageSystem(),
				determineHistoryOption(query));

		String folderType = query.getStringParameter(FOLDER_TYPE_PARAMETER);
		boolean recursive = query.getBooleanParameter("recursive");

		// A recursive result is the list of all containers under the path prefix. It is empty if
		// nothing matches, never null.
		if (recursive) {
			List<ContainerInfo> containerList = index.getEntriesStartingWith(uniformPath).extractSecondList();
			removeChildrenOfOtherFolderTypes(containerList, folderType);
			return serializeObjectToHttp(containerList, query);
		}

		ContainerInfo container = index.getValue(uniformPath);
		if (container == null) {
			// A missing non-root path serializes null, while a missing root yields an empty
			// container, so an empty project still shows a root.
			if (!StringUtils.isEmpty(uniformPath)) {
				// return empty result if requested entry was not found and was not the root
				return serializeObjectToHttp(null, query);
			}
			// return empty container for empty projects.
			container = new ContainerInfo("");
		}

		removeChildrenOfOtherFolderTypes(container, folderType);

		return serializeObjectToHttp(container, query);
	}

	/** Iterates over containers and removes the children of the other folder type. */
	private static void removeChildrenOfOtherFolderTypes(List<ContainerInfo> containerList, String folderType) {
		for (ContainerInfo container : containerList) {
			removeChildrenOfOtherFolderTypes(container, folderType);
		}
	}

	/** Removes the architecture children if the code folder type is requested. */
	private static void removeChildrenOfOtherFolderTypes(ContainerInfo container, String folderType) {
		// An empty or absent folder type leaves all children in place.
		if (StringUtils.isEmpty(folderType)) {
			return;
		}

		// The code folder type removes architecture children and the architectures folder type
		// removes code children; any other non-empty value keeps all children.
		boolean filterArchitecturePaths = FOLDER_TYPE_CODE.equals(folderType);
		boolean filterCodePaths = FOLDER_TYPE_ARCHITECTURES.equals(folderType);

		// iterate over a copy, as children are deleted from the container in the loop
		for (String childPath : new ArrayList<>(container.getChildren())) {
			// Architecture children are recognized only by the architecture prefix of their path.
			boolean isArchitecturePath = childPath.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix());

			if ((isArchitecturePath && filterArchitecturePaths) || (!isArchitecturePath && filterCodePaths)) {
				container.deleteChild(childPath);
			}
		}
	}

}
