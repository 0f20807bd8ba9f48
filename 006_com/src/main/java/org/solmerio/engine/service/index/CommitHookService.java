package org.solmerio.engine.service.index;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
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
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Service that allows to trigger periodic jobs related to certain projects. The service triggers those projects for
 * which the URL specified in the request is a prefix.
 * 
 * Implemented to react to commit-hooks via GET or POST requests.
 * 
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = CommitHookService.SERVICE_NAME, scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Allows to trigger periodic jobs via a commit hook.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Pass trigger information", returnValue = "the string 'success'"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Pass trigger information", returnValue = "the string 'success'") })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET, EHttpMethod.POST }, name = CommitHookService.REPOSITORY_PARAMETER, description = "The URL of the repository affected or a prefix of the URL. "
				+ "To determine triggers that should be scheduled, this URL must be a prefix of the repository URLs used by the triggers. "
				+ "So being too detailed here might stop the hook from working."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET, EHttpMethod.POST }, name = CommitHookService.USERNAME_PARAMETER, description = "The name of the user used for authentication."),
		@ASolmeRioServiceParameterDoc(methods = { EHttpMethod.GET, EHttpMethod.POST }, name = CommitHookService.ACCESS_KEY_PARAMETER, description = "The access key of the user used for authentication.") })
public class CommitHookService extends SolmeRioServiceBase {

	/** Query parameter for authenticating with the system */
	public static final String USERNAME_PARAMETER = "user";

	/** Query parameter for authenticating with the system */
	public static final String ACCESS_KEY_PARAMETER = "access-token";

	/** Service scheme id. */
	public static final String SERVICE_NAME = "post-commit-hook";

	/** Query parameter for the repository URL. */
	public static final String REPOSITORY_PARAMETER = "repository";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// Only GET and POST are accepted, so hooks can call with either method.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.POST);
		query.requireParameter(REPOSITORY_PARAMETER);

		String repository = query.getStringParameter(REPOSITORY_PARAMETER);

		// The permission check runs as a callback after the affected projects are known and before
		// anything is scheduled. A failed check therefore schedules nothing.
		extractAndScheduleAffectedTriggers(repository, getServiceInfo().getStorageLayer(),
				(projects) -> checkPermissions(query, projects));

		return createSuccessResult();
	}

	/**
	 * Determine the permissions for the system user from the passed query. The query must contain the user name and the
	 * access key. If so, this method returns an object granting user permissions. Otherwise, an
	 * {@link UnauthorizedException} is thrown.
	 */
	private ServicePermissions getServicePermissions(HttpQuery query)
			throws BadRequestException, StorageException, UnauthorizedException {

		query.requireParameter(USERNAME_PARAMETER);
		query.requireParameter(ACCESS_KEY_PARAMETER);

		String username = query.getStringParameter(USERNAME_PARAMETER);
		String accessKey = query.getStringParameter(ACCESS_KEY_PARAMETER);

		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		User user = userIndex.getValue(username);

		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
		String expectedAccessKey = accessKeyIndex.getValue(username);

		// An unknown user and a wrong key get the same exception. If no key is stored for the
		// user, expectedAccessKey is null and equals returns false, so the request is rejected.
		if (user == null || !accessKey.equals(expectedAccessKey)) {
			throw new UnauthorizedException("Invalid user or mismatch in access key!");
		}

		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = getServiceInfo().getStorageLayer()
				.getStorageCacheProvider().getGlobalStorageSystemCacheProvider()
				.getCacheAccess(PermissionCache.class);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
				permissionCacheAccess);

		return new ServicePermissions(userPermissionsProvider.getUserPermissions(user), null, projectIndex,
				permissionIndex);
	}

	/**
	 * Determines all triggers that have a registered submodule for the given repository URL, and may thus be scheduled
	 * externally, and schedules them. If a permissionChecker is supplied, it will be called with the set of eligible
	 * projects allowing to perform additional security checks.
	 */
	public static <X extends Exception> void extractAndScheduleAffectedTriggers(String repository,
			StorageLayer storageLayer, CollectionUtils.ConsumerWithException<Set<String>, X> permissionChecker)
			throws StorageException, X {

		// Triggers are collected first so that the permission checker can see the full set of
		// projects.
		SetMap<String, String> triggerNamesByProjectId = determineExternalTriggers(repository, storageLayer);

		// A null checker skips all permission checks. process always supplies one.
		if (permissionChecker != null) {
			// The checker gets every affected project at once, so a denial for any one of them
			// aborts scheduling for all.
			permissionChecker.accept(triggerNamesByProjectId.getKeys());
		}

		for (String project : triggerNamesByProjectId.getKeys()) {
			for (String triggerName : triggerNamesByProjectId.getCollection(project)) {
				SchedulerCommunicator.scheduleExternallyStartedTrigger(storageLayer, project, triggerName);
			}
		}
	}

	/**
	 * Determines the triggered projects and their associated trigger names for the given repository.
	 */
	private static SetMap<String, String> determineExternalTriggers(String repository, StorageLayer storageLayer)
			throws StorageException {

		SetMap<String, String> triggerNamesByProjectId = new SetMap<>();
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(storageLayer);

		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Projects that are being deleted or reanalyzed are never triggered.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}
			String projectId = projectInfo.getId();

			// A project with no matching triggers adds no key, so it is neither checked nor
			// scheduled.
			for (String triggerName : getTriggerNamesForProject(projectId, repository, storageLayer)) {
				triggerNamesByProjectId.add(projectId, triggerName);
			}
		}

		return triggerNamesByProjectId;
	}

	/**
	 * Returns the names of the scheduleable triggers for the given repository and projectId
	 */
	private static List<String> getTriggerNamesForProject(String projectId, String repository,
			StorageLayer storageLayer) throws StorageException {
		// One project storage system is opened for each project, so a single hook call does work
		// proportional to the number of projects.
		SchemaAwareStorageSystem projectStorageSystem = storageLayer.openProjectStorageSystem(projectId);
		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);

		// Matching the URL against registered triggers is left to the mapping index.
		return mappingIndex.getTriggerNamesForURL(repository);
	}

	/** Checks the user permissions for commit hook from the query. */
	private void checkPermissions(HttpQuery query, Set<String> externallyTriggeredProjects) throws ServiceException {
		// The callback may only throw ServiceException, so a StorageException is wrapped as an
		// internal service error.
		try {
			// Credentials are demanded here even when the project set is empty, because they are
			// resolved before the loop.
			ServicePermissions permissions = getServicePermissions(query);
			for (String project : externallyTriggeredProjects) {
				// A single project lacking commit-hook permission fails the whole request.
				permissions.checkCommitHook(project);
			}
		} catch (StorageException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

}
