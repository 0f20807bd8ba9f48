/*
 * Builds one directory listing for a path by merging the container info of every project visible
 * to the user, each read at the head of that project's default branch. If the merged listing is
 * empty, the lookup moves up one parent at a time until a listing has content or the root is
 * reached. At the root, each project's non-code, issues and test prefixes are added as child
 * containers when that project has container info at them. When projects disagree about whether a
 * child is a container, the merged result marks it as one.
 */
package org.solmerio.engine.service.resource;

import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 *
 * {@link ASolmeRioService Service} fetching data about project container info.
 * The service returns a global container info that is the result of merging the
 * container info of all visible projects.
 *
 */
@ASolmeRioService(id = "all-projects-directories", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Return global directory info by searching in all project")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "global ContainerInfo", description = "Returns global container info by merging project ContainerInfo")
public class GlobalResourceContainerInfoService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// Named for the parent because the loop below may replace it with successive parent paths.
		String pathOfParentDirectory = StringUtils.stripSuffix(
				UniformPathUtils.cleanPath(query.getTarget()), "/");
		ContainerInfo resultContainerInfo = getMergedContainerInfoOfAllProjects(
				pathOfParentDirectory);

		// Each iteration moves one level up; the loop stops once the path is empty, so the root's
		// listing is returned even if it is empty too.
		while (!pathOfParentDirectory.isEmpty()
				&& resultContainerInfo.isEmpty()) {
			pathOfParentDirectory = UniformPathUtils
					.getParentPath(pathOfParentDirectory);
			resultContainerInfo = getMergedContainerInfoOfAllProjects(
					pathOfParentDirectory);
		}

		return serializeObjectToHttp(resultContainerInfo, query);
	}

	// The default branch name comes from the project's commit descriptor index, opened without a
	// history option, and the head of that branch is read.
	private static HistoryAccessOption getHistoryAccessOptionForProjectAtHead(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		String defaultBranchName = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();

		return HistoryAccessOption.readHead(defaultBranchName);
	}

	private ContainerInfo getMergedContainerInfoOfAllProjects(
			String uniformPath) throws StorageException {

		// The project index is used only to map aliases from the visible project list to real
		// project names before opening their storage.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		StorageLayer storageLayer = getServiceInfo().getStorageLayer();
		// The result starts empty at the requested path, and every project's children are merged
		// into it.
		ContainerInfo resultContainerInfo = new ContainerInfo(uniformPath);

		for (String projectOrAlias : getVisibleProjectsWithAliasResolution()) {
			String project = projectIndex.resolveAlias(projectOrAlias);
			mergeContainerInfoOfCurrentProjectIntoResult(uniformPath,
					storageLayer, resultContainerInfo, project);
		}

		return resultContainerInfo;
	}

	private static void mergeContainerInfoOfCurrentProjectIntoResult(
			String uniformPath, StorageLayer storageLayer,
			ContainerInfo resultContainerInfo, String projectName)
			throws StorageException {
		// The path serves both as the lookup key and as the path that selects the container index.
		ContainerInfo projectContainerInfo = getContainerInfoOfProject(
				storageLayer, projectName, uniformPath, uniformPath);
		mergeContainerInfo(projectContainerInfo, resultContainerInfo);

		// The type-prefix containers are added only to the root listing, one check per type.
		if (StringUtils.isEmpty(uniformPath)) {
			addContainerAtRoot(storageLayer, resultContainerInfo, projectName,
					UniformPath.EType.NON_CODE);
			addContainerAtRoot(storageLayer, resultContainerInfo, projectName,
					UniformPath.EType.ISSUES);
			addContainerAtRoot(storageLayer, resultContainerInfo, projectName,
					UniformPath.EType.TEST);
		}
	}

	private static void addContainerAtRoot(StorageLayer storageLayer,
			ContainerInfo resultContainerInfo, String projectName,
			UniformPath.EType type) throws StorageException {
		// The prefix is both the key looked up and the selection path; a child container named
		// after it is added only when the project returns container info there.
		String prefix = type.getPrefix();
		ContainerInfo containerInfo = getContainerInfoOfProject(storageLayer,
				projectName, prefix, prefix);

		if (containerInfo != null) {
			resultContainerInfo.insertOrUpdateChildContainer(prefix, prefix);
		}
	}

	private static ContainerInfo getContainerInfoOfProject(
			StorageLayer storageLayer, String projectName, String uniformPath,
			String uniformPathForContainerSelection) throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem = IndexUtils
				.openProjectStorageSystem(storageLayer, projectName);

		HistoryAccessOption historyAccessOption = getHistoryAccessOptionForProjectAtHead(
				projectStorageSystem);
		// Issue metric paths are answered by the project's issue metric index, opened without a
		// history option, so the branch head option does not apply to them.
		if (IssueMetricIndex
				.isIssueMetricPath(uniformPathForContainerSelection)) {
			return projectStorageSystem
					.openProjectIndex(IssueMetricIndex.class, null)
					.getContainerInfoForPath(uniformPath);
		}
		// Other paths use the container index chosen by the selection path, read at the default
		// branch head; callers treat a null result as no container.
		return ResourceServiceUtils
				.openContainerIndex(uniformPathForContainerSelection,
						projectStorageSystem, historyAccessOption)
				.getValue(uniformPath);
	}

	private static void mergeContainerInfo(ContainerInfo projectContainerInfo,
			ContainerInfo resultContainerInfo) {
		// A project without container info at the path contributes nothing to the merged listing.
		if (projectContainerInfo == null) {
			return;
		}
		Set<String> resultContainerInfoChildren = resultContainerInfo
				.getChildren();

		for (String projectChildEntry : projectContainerInfo.getChildren()) {
			mergeContainerInfoEntry(projectChildEntry, projectContainerInfo,
					resultContainerInfoChildren, resultContainerInfo);
		}
	}

	private static void mergeContainerInfoEntry(String projectChildEntry,
			ContainerInfo projectContainerInfo,
			Set<String> resultContainerInfoChildren,
			ContainerInfo resultContainerInfo) {
		String projectChildEntryHash = projectContainerInfo
				.getHash(projectChildEntry);

		// A child already present in the result becomes a container when the result already marks
		// it as one or this project's hash starts with 'container:'; e.g. a file in one project
		// and a directory of the same name in another merge to a container in either order.
		if (resultContainerInfoChildren.contains(projectChildEntry)
				&& (resultContainerInfo.childIsAContainer(projectChildEntry)
						|| projectChildEntryHash
								.startsWith("container:"))) {
			projectChildEntryHash = "container:";
		}
		// In every other case the project's own hash is inserted or updated for this child.
		resultContainerInfo.insertOrUpdateChildElementWithHash(projectChildEntry,
				projectChildEntryHash);
	}
}
