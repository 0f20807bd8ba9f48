package com.melnevo.service.testgap;

import com.melnevo.index.testgap.query.CoverageSourceOptions;
import com.melnevo.index.testgap.query.CoverageSourceOptionsBase;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.ForbiddenException;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for services working with cross-annotation of TGA data. Checks that the requesting user is
 * allowed to view the TGA on the relevant projects. If not, returns a specified return value (403).
 */
public abstract class CrossAnnotationServiceBase extends AnalysisAwareQueryBasedCachingService {

	/**
	 * Processes the query by delegating to {@link #processCrossAnnotationQuery(HttpQuery)} if the user may access
	 * all cross-annotation projects, otherwise returns the result for insufficient rights.
	 *
	 * @see #processCrossAnnotationQuery(HttpQuery)
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Options are read from the query here, before any subclass runs, so a subclass never sees
		// a request whose cross-annotation projects were not checked.
		CoverageSourceOptions coverageSourceOptions = CoverageSourceOptions.createFromHttpQuery(query);

		List<String> projectsTheUserIsNotAllowedToAccess = findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(
				coverageSourceOptions, getGlobalStorageSystem(), getPermissions());
		// An empty list also covers a query that names no cross-annotation projects; that counts
		// as full access.
		if (projectsTheUserIsNotAllowedToAccess.isEmpty()) {
			return processCrossAnnotationQuery(query);
		}
		return getResultForUserWithInsufficientRights(query, projectsTheUserIsNotAllowedToAccess);
	}

	/**
	 * Creates the http result when user has insufficient rights, e.g. is missing access to some cross annotation
	 * project.
	 */
	protected HttpResult getResultForUserWithInsufficientRights(HttpQuery query,
			List<String> projectsTheUserIsNotAllowedToAccess) {
		// The message is serialized in the format requested by the query and sent with status 403.
		// It names every project the user may not read.
		return serializeObjectToHttp(
				getResultMessageWithInsufficientRights(projectsTheUserIsNotAllowedToAccess), query)
						.createWithStatusCode(403);
	}

	/**
	 * @throws ForbiddenException If the user is not allowed to access all cross-annotation projects.
	 */
	public static void checkCrossAnnotationPermissions(CoverageSourceOptionsBase coverageSourceOptions,
			SchemaAwareStorageSystem globalStorageSystem, ServicePermissions permissions)
			throws StorageException {
		// This is the same check as in process(), for endpoints that do not extend this class. It
		// reports failure by throwing instead of returning a result.
		List<String> projectsTheUserIsNotAllowedToAccess = findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(
				coverageSourceOptions, globalStorageSystem, permissions);
		if (!projectsTheUserIsNotAllowedToAccess.isEmpty()) {
			throw new ForbiddenException(getResultMessageWithInsufficientRights(projectsTheUserIsNotAllowedToAccess));
		}
	}

	/**
	 * Denied projects are joined with ", ". For example, ["a", "b"] ends the message with
	 * "projects: a, b".
	 */
	private static String getResultMessageWithInsufficientRights(List<String> projectsTheUserIsNotAllowedToAccess) {
		return "You do not have the necessary permissions to view this widget. Please request access to the following projects: "
				+ StringUtils.concat(projectsTheUserIsNotAllowedToAccess, ", ");
	}

	/**
	 * Finds the projects in a cross-annotation query to which the current user does not have access.
	 */
	private static List<String> findCrossAnnotationProjectsTheUserIsNotAllowedToAccess(
			CoverageSourceOptionsBase coverageSourceOptions, SchemaAwareStorageSystem globalStorageSystem,
			ServicePermissions permissions) throws StorageException {
		// Cross-annotation projects are resolved through the global project index, not through the
		// storage of the requesting project.
		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
		List<String> projectsWithoutPermissions = new ArrayList<>();
		// The result keeps the order of getCrossAnnotationProjects, which is also the order shown
		// in the message.
		for (String project : coverageSourceOptions.getCrossAnnotationProjects(projectIndex)) {
			if (!permissions.mayReadProject(project)) {
				projectsWithoutPermissions.add(project);
			}
		}
		return projectsWithoutPermissions;
	}

	/**
	 * Processes the query as {@link #process(HttpQuery)}. This method is guaranteed to be only called if the
	 * requesting user has sufficient permissions for all cross-annotation projects.
	 */
	protected abstract HttpResult processCrossAnnotationQuery(HttpQuery query)
			throws ServiceException, StorageException;
}
