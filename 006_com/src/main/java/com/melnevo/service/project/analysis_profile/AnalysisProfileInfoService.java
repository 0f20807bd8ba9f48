/*
 * Answers GET requests about analysis profiles and the projects whose configuration names each
 * profile. process opens the project index and the global profile index into instance fields, then
 * routes on the request target: an empty target lists every visible profile, and any other target
 * is read as one profile name. Both routes build a map from profile name to usage info by walking
 * all project entries and reading each project's stored configuration. Each profile and its usage
 * entry are then returned either as that usage info or, when the detail parameter is set, as a
 * detailed object. getProjectsByProfile is public and static, and the deletion check in
 * AnalysisProfileService reuses it.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjectsBase;
import com.melnevo.service.permissions.PermissionFilterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for querying {@link AnalysisProfile}s together with their referenced projects.
 */
@ASolmeRioService(id = "analysis-profile-infos", scopes = {ESolmeRioServiceScope.GLOBAL})
@ASolmeRioServiceDoc(description = "Allows querying of analysis profiles together with their referenced projects.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "Returns a list of java type List<AnalysisProfileUsageInfoWithProjects>, a list of java type List<AnalysisProfileWithProjects>, a single  AnalysisProfileNameWithProjectsAndPermissions or a single AnalysisProfileWithProjects.",
		description = "If the service is followed by a slash and the analysis profile name a single object is returned." +
				" Otherwise data for all analysis profiles is returned as a list." +
				" If the '" + AnalysisProfileInfoService.DETAIL_PARAMETER_NAME + "' is supplied the service returns objects of java type "
				+ "AnalysisProfileWithProjects instead of "
				+ "AnalysisProfileUsageInfoWithProjects."
)
@ASolmeRioServiceParameterDoc(name = AnalysisProfileInfoService.DETAIL_PARAMETER_NAME, methods = {EHttpMethod.GET}, description = "If "+ true+" the service returns  objects of java type "
		+ "DetailedAnalysisProfileInfo instead of "
		+ "SimpleAnalysisProfileInfo..")
public class AnalysisProfileInfoService extends SolmeRioServiceBase {

	/** Parameter name for the detail level. */
	protected static final String DETAIL_PARAMETER_NAME = "detail";

	/** Index for finding projects referencing a specific {@link AnalysisProfile}. */
	private ProjectIndex projectIndex;
	/** Index for getting all profiles if no {@link AnalysisProfile} is specified in the service call. */
	private AnalysisProfileIndex analysisProfileIndex;

	// Both index fields are assigned only here, so handleGetQuery and handleGetAllQuery rely on
	// process having run earlier in the same request.
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The method check runs before any index is opened.
		query.checkMethod(EHttpMethod.GET);
		String target = query.getTarget();
		boolean shouldIncludeDetails = shouldIncludeDetails(query);
		projectIndex = IndexUtils.openProjectIndex(getServiceInfo().getStorageLayer());
		analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);

		// A target such as "default" is looked up as a single profile name; only an empty target
		// produces the list response.
		if (StringUtils.isEmpty(target)) {
			return handleGetAllQuery(query, shouldIncludeDetails);
		}
		return handleGetQuery(target, query, shouldIncludeDetails);
	}

	/**
	 * Returns the {@link AnalysisProfileWithProjects} for the given analysis profile name. Only {@link ProjectInfo}s
	 * are included, that the user is allowed to view.
	 */
	private HttpResult handleGetQuery(String analysisProfileName, HttpQuery query, boolean includeDetails)
			throws BadRequestException, StorageException, UnauthorizedException {
		// An unknown name is reported as a bad request before the view permission on that name is
		// checked.
		AnalysisProfile profile = analysisProfileIndex.getValue(analysisProfileName);
		if (profile == null) {
			throw new BadRequestException("Profile '" + analysisProfileName + "' not found.");
		}
		getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName,
				EBasicPermission.VIEW);
		// Passing true counts reanalyzing projects for a single profile, while the list query at
		// the next handler passes false, so the two responses can disagree about the same profile
		// during a reanalysis.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(projectIndex,
				getPermissions(), true, getServiceInfo().getStorageLayer());
		AnalysisProfileWithProjectsBase result = getAnalysisProfileInfo(profile, includeDetails, projectsByProfile);
		return serializeObjectToHttp(result, query);
	}

	/**
	 * Returns the names of all analysis profiles the user may see and the names of the {@link ProjectInfo}s
	 * that are referenced by this projects and which the user may see.
	 */
	private HttpResult handleGetAllQuery(HttpQuery query, boolean includeDetails) throws StorageException {
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(projectIndex,
				getPermissions(), false, getServiceInfo().getStorageLayer());
		// Only profiles returned by the permission filter are mapped; map entries for profiles the
		// user cannot see are never read.
		List<AnalysisProfileWithProjectsBase> result = CollectionUtils.map(
				PermissionFilterUtils.getVisibleAnalysisProfiles(getPermissions(), analysisProfileIndex),
				analysisProfile -> getAnalysisProfileInfo(analysisProfile, includeDetails, projectsByProfile));
		return serializeObjectToHttp(result, query);
	}

	// A profile that no project uses has no map entry and gets a fresh empty usage info with the
	// missing flag false. Without details, the usage object from the map is returned itself; with
	// details, its project list and flag are wrapped together with the full profile.
	private static AnalysisProfileWithProjectsBase getAnalysisProfileInfo(AnalysisProfile analysisProfile,
																		  boolean includeDetails, Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile) {
		String profileName = analysisProfile.getName();
		AnalysisProfileUsageInfoWithProjects projectsUsingProfile;
		if (projectsByProfile.containsKey(profileName)) {
			projectsUsingProfile = projectsByProfile.get(profileName);
		} else {
			projectsUsingProfile = new AnalysisProfileUsageInfoWithProjects(profileName, new ArrayList<>(), false);
		}
		if (includeDetails) {
			return new AnalysisProfileWithProjects(analysisProfile, projectsUsingProfile.getReferencedProjects(),
					projectsUsingProfile.areProjectsMissingBecauseOfPermissions());
		}
		return projectsUsingProfile;
	}

	private static boolean shouldIncludeDetails(HttpQuery query) {
		return query.getBooleanParameter(DETAIL_PARAMETER_NAME);
	}

	/**
	 * Returns the projects that use the analysis profile. Only projects that user is allowed to see are included.
	 * Getting profiles for {@link ProjectInfo}s that are reanalyzing can be toggled with the parameter includeReanalyzing.
	 */
	public static Map<String, AnalysisProfileUsageInfoWithProjects> getProjectsByProfile(ProjectIndex projectIndex,
																						 ServicePermissions permissions, boolean includeReanalyzing, StorageLayer storageLayer)
			throws StorageException {
		// Keys are the profile names read from each project's configuration, so a profile that no
		// remaining project uses never appears as a key.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile = new HashMap<>();

		PairList<String, ProjectInfo> projectIndexEntries = projectIndex.getAllEntries();
		List<String> projectIds = projectIndexEntries.extractFirstList();
		List<ProjectInfo> projectInfos = projectIndexEntries.extractSecondList();
		// The id list and info list come from the same PairList, so index i pairs each project id
		// with its ProjectInfo.
		for (int i = 0; i < projectIds.size(); i++) {
			ProjectInfo projectInfo = projectInfos.get(i);
			// Deleting projects are always skipped; reanalyzing projects are skipped only when
			// includeReanalyzing is false.
			if (projectInfo.isDeleting() || (projectInfo.isReanalyzing() && !includeReanalyzing)) {
				continue;
			}
			// Each remaining project's storage system and meta index are opened in turn, so the
			// cost grows with the number of projects.
			SchemaAwareStorageSystem projectStorageSystem =
					storageLayer.openProjectStorageSystem(projectIds.get(i));
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
			// The entry is created for the first project of a profile even if that project is
			// hidden. For example, if a user can see one of two projects on profile P, P maps to a
			// list with one project and the flag true; if the user sees neither, the list is empty
			// and the flag is true.
			AnalysisProfileUsageInfoWithProjects analysisProfileUsageInfoWithProjects =
					projectsUsingProfile.computeIfAbsent(projectConfiguration.getAnalysisProfileName(),
							analysisProfileName -> new AnalysisProfileUsageInfoWithProjects(analysisProfileName,
									new ArrayList<>(), false));
			// Hidden projects only set the flag and are never added, so callers learn that
			// projects are missing but not which ones.
			if (!permissions.userHasProjectPermission(projectInfo.getId(), EProjectPermission.VIEW)) {
				analysisProfileUsageInfoWithProjects.setProjectsMissingBecauseOfPermissions(true);
			} else {
				analysisProfileUsageInfoWithProjects.getReferencedProjects().add(projectInfo);
			}
		}
		return projectsUsingProfile;
	}

}
