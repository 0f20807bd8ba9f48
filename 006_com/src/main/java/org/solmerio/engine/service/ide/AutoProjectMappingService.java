package org.solmerio.engine.service.ide;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ProjectMapping;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that looks up the given file paths in the projects' path lookup
 * indexes and converts the matches to project mappings.
 */
@ASolmeRioService(id = "project-mapping", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Automatically figures out which project a file belongs to and returns appropriate mappings.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.GET,
				returnValue = "List<ProjectMapping>",
				description = "Returns the project mappings to which the path could be mapped. Behaves the same as POST. Kept for backwards compatibility."),
		@ASolmeRioServiceMethodDoc(
				method = EHttpMethod.POST,
				returnValue = "List<ProjectMapping>",
				description = "Returns the project mappings to which the path could be mapped.") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET, EHttpMethod.POST },
				name = AutoProjectMappingService.FILE_PARAMETER,
				required = true,
				description = "Contains the (non-empty) path to the comma-separated files that should be mapped."),
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET, EHttpMethod.POST },
				name = AutoProjectMappingService.PROJECT_PARAMETER,
				required = false,
				description = "Optional project name, in case the project is already known and only a mapping is needed."),
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET, EHttpMethod.POST },
				name = AutoProjectMappingService.BRANCH_PARAMETER,
				required = false,
				description = "Optional branch name, will use the default branch if not specified.") })
public class AutoProjectMappingService extends SolmeRioServiceBase {

	/**
	 * Optional project name in which to search for the path. If this parameter
	 * is not present, all projects visible to the user are searched.
	 */
	protected static final String PROJECT_PARAMETER = "project";

	/** File parameter */
	protected static final String FILE_PARAMETER = "file";

	/** Branch parameter */
	protected static final String BRANCH_PARAMETER = "branch";

	/**
	 * Optional branch name in which to search for the path. If this parameter
	 * is not present, the default branch of the searched project is used.
	 */
	private String branchName;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {
		// Reads the files first, so an empty file list fails before any project is looked up.
		String[] filesToSearch = getFilePathsFromQuery(query);
		// The branch is kept in a field because getBranchName reads it. It must be set before
		// searchMappingsForProject runs.
		branchName = query.getStringParameter(BRANCH_PARAMETER);

		List<String> projects = getProjectsFromQuery(query);

		List<ProjectMapping> projectMappings = new ArrayList<ProjectMapping>();
		// Results are grouped by file, then by project, in that order. Duplicate mappings are not
		// removed.
		for (String file : filesToSearch) {
			for (String project : projects) {
				projectMappings.addAll(searchMappingsForProject(file, project));
			}
		}
		return serializeObjectToHttp(CollectionUtils.toArray(projectMappings,
				ProjectMapping.class), query);
	}

	/**
	 * Returns an array of file paths from the query. The paths are taken from
	 * the "file" parameter or the request body, depending on the method.
	 */
	private String[] getFilePathsFromQuery(HttpQuery query)
			throws InternalServiceException {
		String filePaths;
		if (query.getMethod() == EHttpMethod.GET) {
			filePaths = query
					.getStringParameter(AutoProjectMappingService.FILE_PARAMETER);
		} else {
			// For POST the paths come from the request body, which is cleaned and then URL-decoded
			// as UTF-8. If decoding fails, the error is only logged and the undecoded content is
			// used.
			filePaths = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
			try {
				filePaths = URLDecoder.decode(filePaths,
						FileSystemUtils.UTF8_ENCODING);
			} catch (UnsupportedEncodingException uee) {
				getLogger().error("Could not decode POSTed content.", uee);
			}
		}
		// Both a missing and an empty value are rejected here.
		if (StringUtils.isEmpty(filePaths)) {
			throw new InternalServiceException("Parameter 'file' may not be empty.");
		}
		// Splits on commas without trimming, so spaces around names stay part of each path. Java's
		// split drops trailing empty entries, so "a.java,b.java," gives two paths.
		return filePaths.split("\\,");
	}

	/**
	 * Returns the list of projects that need to be searched for the given
	 * query. If there is a specified project parameter, that will be returned,
	 * otherwise all projects that the user has access to will be returned.
	 */
	private List<String> getProjectsFromQuery(HttpQuery query)
			throws StorageException {
		List<String> projects = new ArrayList<>();
		String projectParameter = query
				.getStringParameter(AutoProjectMappingService.PROJECT_PARAMETER);
		// Loaded even when a project is given, because it is needed to check that project's
		// visibility.
		List<String> visibleProjects = getVisibleProjectsWithAliasResolution();
		// A project that is not visible gives an empty list, so the result is empty rather than an
		// error.
		if (projectParameter != null) {
			if (isVisibleProject(projectParameter, visibleProjects)) {
				// Added as given, possibly as an alias. openPathLookupIndex resolves it later.
				projects.add(projectParameter);
			}
		} else {
			projects = visibleProjects;
		}
		return projects;
	}

	/**
	 * Returns whether the given project (or alias) is contained in the given
	 * list of projects visible to the user.
	 */
	private boolean isVisibleProject(String project, List<String> visibleProjects)
			throws StorageException {
		// Checks a direct name match first and resolves the alias only on a miss.
		if (visibleProjects.contains(project)) {
			return true;
		}
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		return visibleProjects.contains(projectIndex.resolveAlias(project));
	}

	/** Returns mappings for a project and a file */
	private List<ProjectMapping> searchMappingsForProject(String file,
			String project) throws StorageException {
		PathLookupIndex lookupIndex = openPathLookupIndex(project);
		Optional<Pair<String, List<String>>> paths = lookupIndex.lookupPath(file);
		if (!paths.isPresent()) {
			return Collections.emptyList();
		}
		List<ProjectMapping> projectMappings = new ArrayList<>();
		// Both paths lose the shared suffix, leaving only their differing roots. For example, if
		// the suffix is "src/A.java", a file "C:/ws/src/A.java" maps from "C:/ws/" and a candidate
		// "src/A.java" maps to "".
		String matchedCommonSuffix = paths.get().getFirst();
		for (String pathCandidate : paths.get().getSecond()) {
			String from = StringUtils.stripSuffix(file, matchedCommonSuffix);
			String to = StringUtils.stripSuffix(pathCandidate,
					matchedCommonSuffix);
			ProjectMapping mapping = new ProjectMapping(pathCandidate, project,
					from, to);
			projectMappings.add(mapping);
		}
		return projectMappings;
	}

	/**
	 * Returns the correct branch name. If the parameter is set, it is returned,
	 * otherwise the default branch.
	 */
	private String getBranchName(SchemaAwareStorageSystem partition)
			throws StorageException {
		// An empty branch parameter is treated the same as an absent one.
		if (!StringUtils.isEmpty(branchName)) {
			return branchName;
		}
		return partition.openProjectIndex(CommitDescriptorIndex.class, null)
				.getDefaultBranchName();
	}

	/** Opens the correct lookup index for automatically finding projects */
	private PathLookupIndex openPathLookupIndex(String project)
			throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		SchemaAwareStorageSystem projectPartition = getServiceInfo()
				.getStorageLayer().openProjectStorageSystem(
						projectIndex.resolveAlias(project));
		String branchName = getBranchName(projectPartition);
		// If neither the parameter nor the project supplies a branch name, the unbranched head is
		// read.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHeadUnbranched();
		if (!StringUtils.isEmpty(branchName)) {
			historyAccessOption = HistoryAccessOption.readHead(branchName);
		}
		return projectPartition.openProjectIndex(PathLookupIndex.class,
				historyAccessOption);
	}
}
