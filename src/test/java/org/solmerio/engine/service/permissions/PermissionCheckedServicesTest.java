package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.landing.registration.RegistrationOptions;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests the services that check permissions or settings (scheduler control, forced rollback, basic roles, user
 * groups, project roles, project reanalysis, commit hook, invalid users, user group mapping, credentials usage, registration,
 * service log deletion, review upload, Bitbucket installation), run as the service
 * handler runs them: looked up by id in the service registry, given the service info of a static service context
 * over storage in memory, and asked to process a query.
 */
class PermissionCheckedServicesTest {

	/** The instance administrator. */
	private static final User ADMIN = new User("admin", "Ad", "Min", "admin@example.org", null);

	/** A user without any role. */
	private static final User BOB = new User("bob", "Bob", "B", "bob@example.org", null);

	/** The message broker of the storage layer. */
	private final LocalMessageBroker broker = new LocalMessageBroker();

	/** The storage layer in memory. */
	private final StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
			StorageCacheRegistry.createCacheProvider(broker), broker);

	/** The service context over the storage layer. */
	private StaticServiceContext context;

	/** Registers the caches and the services, and sets the key of encrypted stores (such as that of the users). */
	@BeforeAll
	static void registerCachesAndServices() throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		ServiceRegistry.getInstance().findAndRegisterServices();
	}

	/** Creates the global schema, project "p", "admin" as instance administrator, and the context. */
	@BeforeEach
	void createContext() throws Exception {
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		storageLayer.saveProjectIndexSchema("p", new IndexSchema());
		storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("p", "p"));
		storageLayer.openGlobalIndex(PermissionIndex.class)
				.makeInstanceAdmin(PermissionUtils.createSubject(ESubjectType.USER, ADMIN.getUsername()));
		context = new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null);
	}

	/** Calls the service with the id in the scope as the user, with the method, target, parameters and content. */
	private HttpResult call(ESolmeRioServiceScope scope, String id, String project, User user, EHttpMethod method,
			String target, Map<String, String[]> parameters, String content) throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance().getService(scope, id).getDeclaredConstructor()
				.newInstance();
		service.init(context.constructServiceInfo(project, user, new ServiceProfilingFactory().provide(),
				new RecordingLogger(), false));
		return service.process(new HttpQuery(method, target, parameters, Map.of(), Map.of(), content, new PairList<>()));
	}

	/** Calls the global scheduler service with a GET as the user. */
	private HttpResult callScheduler(User user, String command) throws Exception {
		return call(ESolmeRioServiceScope.GLOBAL, "scheduler/", null, user, EHttpMethod.GET, command, Map.of(), null);
	}

	/** Returns the payload of the result as text. */
	private static String text(HttpResult result) {
		return new String(result.getPayload(), StandardCharsets.UTF_8);
	}

	/**
	 * An administrator's scheduler command in any case is sent over the broker; an unknown command is not found and
	 * a user without the administrative permission is refused before anything is sent.
	 */
	@Test
	void schedulerControlSendsCommandsOfAdministrators() throws Exception {
		List<String> messages = new ArrayList<>();
		broker.registerListener("scheduler-commands", messages::add);

		assertEquals("success", text(callScheduler(ADMIN, "reload")));
		assertEquals(List.of(ESchedulerCommand.RELOAD.name()), messages);

		assertThrows(ServiceNotFoundException.class, () -> callScheduler(ADMIN, "explode"));
		assertThrows(UnauthorizedException.class, () -> callScheduler(BOB, "reload"));
		assertEquals(1, messages.size());
	}

	/**
	 * An administrator's forced rollback of a project is queued as rollback job of the project; other methods than
	 * GET and users without the administrative permission are refused without a job.
	 */
	@Test
	void forcedRollbackQueuesJobOfAdministrators() throws Exception {
		assertThrows(MethodNotSupportedException.class, () -> call(ESolmeRioServiceScope.PROJECT,
				"debug-force-rollback", "p", ADMIN, EHttpMethod.POST, "1000", Map.of(), null));
		assertThrows(UnauthorizedException.class, () -> call(ESolmeRioServiceScope.PROJECT, "debug-force-rollback",
				"p", BOB, EHttpMethod.GET, "1000", Map.of(), null));

		assertEquals("success", text(call(ESolmeRioServiceScope.PROJECT, "debug-force-rollback", "p", ADMIN,
				EHttpMethod.GET, "1000", Map.of(), null)));

		List<JobDescriptor> jobs = IndexUtils.openProgressIndex("p", storageLayer)
				.<JobDescriptor> createDistributedDurableList("externallyScheduledJobs", broker).getAllAndClear();
		assertEquals(1, jobs.size());
		assertEquals("p", jobs.get(0).getProjectName());
		assertEquals(ForceRollbackTrigger.class.getName(), jobs.get(0).getTriggerName());
	}

	/**
	 * The owner of a dashboard may add roles on it, which are stored, and see its roles, but may neither see nor change
	 * those of another dashboard; an empty target and a missing scope are bad requests.
	 */
	@Test
	void basicRolesChangesAndShowsAssignmentsOfOwnedInstances() throws Exception {
		storageLayer.openGlobalIndex(PermissionIndex.class).changeBasicRoleAssignments(EBasicPermissionScope.DASHBOARDS,
				"d1", new RoleChange(Set.of(new RoleAssignment(ESubjectType.USER, "bob", "Owner")), Set.of()));
		Map<String, String[]> dashboards = Map.of("permissionScope", new String[] { "dashboards" });
		String change = JsonUtils.serializeToJSON(
				new RoleChange(Set.of(new RoleAssignment(ESubjectType.USER, "carol", "Viewer")), Set.of()));

		assertEquals("success", text(call(ESolmeRioServiceScope.GLOBAL, "basic-roles", null, BOB, EHttpMethod.PUT,
				"d1", dashboards, change)));
		assertEquals(
				Set.of(new RoleAssignmentWithGlobalInfo(ESubjectType.USER, "bob", "Owner", false),
						new RoleAssignmentWithGlobalInfo(ESubjectType.USER, "carol", "Viewer", false)),
				storageLayer.openGlobalIndex(PermissionIndex.class).getBasicRoles(EBasicPermissionScope.DASHBOARDS,
						"d1"));
		String shown = text(
				call(ESolmeRioServiceScope.GLOBAL, "basic-roles", null, BOB, EHttpMethod.GET, "d1", dashboards, null));
		assertEquals(true, shown.contains("carol") && shown.contains("Viewer"), shown);

		assertThrows(UnauthorizedException.class, () -> call(ESolmeRioServiceScope.GLOBAL, "basic-roles", null, BOB,
				EHttpMethod.PUT, "d2", dashboards, change));
		assertThrows(UnauthorizedException.class, () -> call(ESolmeRioServiceScope.GLOBAL, "basic-roles", null, BOB,
				EHttpMethod.GET, "d2", dashboards, null));
		assertThrows(BadRequestException.class, () -> call(ESolmeRioServiceScope.GLOBAL, "basic-roles", null, BOB,
				EHttpMethod.GET, "", dashboards, null));
		assertThrows(BadRequestException.class, () -> call(ESolmeRioServiceScope.GLOBAL, "basic-roles", null, BOB,
				EHttpMethod.GET, "d1", Map.of(), null));
	}

	/** Calls the user group service as the user with the method and group name. */
	private HttpResult callUserGroups(User user, EHttpMethod method, String name) throws Exception {
		return call(ESolmeRioServiceScope.GLOBAL, "user-groups/", null, user, method, name, Map.of(), null);
	}

	/**
	 * Only the owner of a group sees it, in the list and alone, and may delete it; the group "Administrators" cannot
	 * be deleted, and a change without content is a bad request.
	 */
	@Test
	void userGroupsAreVisibleToOwnersAndProtected() throws Exception {
		UserGroupIndex groups = storageLayer.openGlobalIndex(UserGroupIndex.class);
		PermissionIndex permissions = storageLayer.openGlobalIndex(PermissionIndex.class);
		for (String name : List.of("dev", "Administrators")) {
			groups.setGroup(new UserGroup(ERole.USER, name));
			permissions.changeBasicRoleAssignments(EBasicPermissionScope.GROUPS, name,
					new RoleChange(Set.of(new RoleAssignment(ESubjectType.USER, "admin", "Owner")), Set.of()));
		}

		assertEquals(true, text(callUserGroups(ADMIN, EHttpMethod.GET, "dev")).contains("\"dev\""));
		assertEquals("[]", text(callUserGroups(BOB, EHttpMethod.GET, "")).replaceAll("\\s", ""));
		assertThrows(UnauthorizedException.class, () -> callUserGroups(BOB, EHttpMethod.GET, "dev"));
		assertThrows(UnauthorizedException.class, () -> callUserGroups(BOB, EHttpMethod.DELETE, "dev"));
		assertThrows(BadRequestException.class, () -> callUserGroups(ADMIN, EHttpMethod.PUT, "dev"));

		assertThrows(InternalServiceException.class,
				() -> callUserGroups(ADMIN, EHttpMethod.DELETE, "Administrators"));
		assertEquals("success", text(callUserGroups(ADMIN, EHttpMethod.DELETE, "dev")));
		assertEquals(null, groups.getValue("dev"));
		assertEquals(Set.of(), permissions.getBasicRoles(EBasicPermissionScope.GROUPS, "dev"));
	}

	/**
	 * Reanalysis of a project by its administrator marks the project as reanalyzing and queues the reanalysis
	 * job; a user who may not edit it is refused without a change.
	 */
	@Test
	void projectReanalysisMarksProjectAndQueuesJob() throws Exception {
		storageLayer.openGlobalIndex(PermissionIndex.class).changeProjectRoleAssignments("p", new RoleChange(
				Set.of(new RoleAssignment(ESubjectType.USER, "admin", "Project Administrator")), Set.of()));
		storageLayer.openProjectStorageSystem("p").openProjectIndex(MetaIndex.class, null)
				.setValue(new ProjectConfiguration("p", "p", "profile"), ProjectConfiguration.class);
		assertThrows(UnauthorizedException.class, () -> call(ESolmeRioServiceScope.GLOBAL, "reanalyze-project", null,
				BOB, EHttpMethod.GET, "p", Map.of(), null));
		assertEquals(false, storageLayer.openGlobalIndex(ProjectIndex.class).resolveProject("p").isReanalyzing());

		String result = text(call(ESolmeRioServiceScope.GLOBAL, "reanalyze-project", null, ADMIN, EHttpMethod.GET,
				"p", Map.of(), null));
		assertEquals(true, result.contains("success"), result);
		assertEquals(true, storageLayer.openGlobalIndex(ProjectIndex.class).resolveProject("p").isReanalyzing());
		List<JobDescriptor> jobs = IndexUtils.openProgressIndex("p", storageLayer)
				.<JobDescriptor> createDistributedDurableList("externallyScheduledJobs", broker).getAllAndClear();
		assertEquals(List.of(ReanalyzeProjectTrigger.class.getName()),
				jobs.stream().map(JobDescriptor::getTriggerName).toList());
	}

	/** Calls the service that lists and fixes invalid users as the user, with the given parameters. */
	private HttpResult callInvalidUsers(User user, Map<String, String[]> parameters) throws Exception {
		return call(ESolmeRioServiceScope.GLOBAL, "debug-invalid-users", null, user, EHttpMethod.GET, "", parameters,
				null);
	}

	/**
	 * Users without authenticator or with a forbidden character in their name are listed for an administrator who may
	 * view all users, and
	 * fixing deletes the latter, leaving valid users alone; others are refused. (Fixing an authenticator stores the
	 * user under the licence's user limit, which storage without licence refuses, so it is not run here.)
	 */
	@Test
	void invalidUsersAreListedAndFixed() throws Exception {
		storageLayer.openGlobalIndex(PermissionIndex.class).changeGlobalBasicRoleAssignments(EBasicPermissionScope.USERS,
				new RoleChange(Set.of(new RoleAssignment(ESubjectType.USER, "admin", "Viewer")), Set.of()));
		UserIndex users = storageLayer.openGlobalIndex(UserIndex.class);
		users.setUsersWithoutUserLimitCheck(List.of(new User("valid", "Val", "Id", null, "Melnevo"), new User("noauth", "No", "Auth", null, null),
				new User("a#b", "Bad", "Name", null, "Melnevo")), broker);

		String listed = text(callInvalidUsers(ADMIN, Map.of()));
		assertEquals(true, listed.contains("No Auth [noauth] authenticator = null") && listed.contains("[a#b]")
				&& !listed.contains("[valid]"), listed);
		assertThrows(UnauthorizedException.class, () -> callInvalidUsers(BOB, Map.of()));

		users.removeUser("noauth", broker);
		assertEquals("Deleted user with invalid username: Bad Name [a#b]\n",
				text(callInvalidUsers(ADMIN, Map.of("fix-invalid", new String[] { "true" }))));
		assertEquals(null, users.getValue("a#b"));
		assertEquals("Melnevo", users.getValue("valid").getAuthenticator());
		assertEquals("All good!", text(callInvalidUsers(ADMIN, Map.of())));
	}

	/**
	 * For an administrator, the named projects that he may not view and those that don't exist are flagged (the
	 * accounts of connectors are not listed here: reading connectors needs a valid licence). Only POST is accepted,
	 * and only from administrators.
	 */
	@Test
	void credentialsUsageFlagsHiddenAndMissingProjects() throws Exception {
		storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("q", "q"));
		storageLayer.openGlobalIndex(PermissionIndex.class).changeProjectRoleAssignments("p", new RoleChange(
				Set.of(new RoleAssignment(ESubjectType.USER, "admin", "Project Administrator")), Set.of()));
		storageLayer.openProjectStorageSystem("p").openProjectIndex(MetaIndex.class, null)
				.setValue(new ProjectConfiguration("p", "p", "profile"), ProjectConfiguration.class);

		String usage = text(call(ESolmeRioServiceScope.GLOBAL, "get-project-credentials-usage", null, ADMIN,
				EHttpMethod.POST, "", Map.of(), "\"p,q,gone\""));
		assertEquals(true, usage.contains("\"credentialToProjects\":{}")
				&& usage.contains("\"projectsMissingBecauseOfPermissions\":true")
				&& usage.contains("\"hadProjectsInReanalysisState\":true"), usage);
		String visibleOnly = text(call(ESolmeRioServiceScope.GLOBAL, "get-project-credentials-usage", null, ADMIN,
				EHttpMethod.POST, "", Map.of(), "p"));
		assertEquals(true, visibleOnly.contains("\"projectsMissingBecauseOfPermissions\":false")
				&& visibleOnly.contains("\"hadProjectsInReanalysisState\":false"), visibleOnly);

		assertThrows(MethodNotSupportedException.class, () -> call(ESolmeRioServiceScope.GLOBAL,
				"get-project-credentials-usage", null, ADMIN, EHttpMethod.GET, "", Map.of(), "p"));
		assertThrows(UnauthorizedException.class, () -> call(ESolmeRioServiceScope.GLOBAL,
				"get-project-credentials-usage", null, BOB, EHttpMethod.POST, "", Map.of(), "p"));
	}

	/**
	 * Memberships that a user profile and a group disagree on, and names of unknown users and groups, are reported to
	 * administrators; resolving adds the missing memberships and removes the unknown names on both sides.
	 */
	@Test
	void userGroupMappingIsReportedAndResolved() throws Exception {
		User ann = new User("ann", "Ann", "A", null, "Melnevo");
		ann.setGroupIds(Set.of("dev", "ghost"));
		UserIndex users = storageLayer.openGlobalIndex(UserIndex.class);
		users.setUsersWithoutUserLimitCheck(List.of(ann), broker);
		UserGroup qa = new UserGroup(ERole.USER, "qa");
		qa.setUserNames(Set.of("ann", "nobody"));
		UserGroupIndex groups = storageLayer.openGlobalIndex(UserGroupIndex.class);
		groups.setGroups(List.of(new UserGroup(ERole.USER, "dev"), qa));

		String report = text(call(ESolmeRioServiceScope.GLOBAL, "debug-user-group-mapping", null, ADMIN,
				EHttpMethod.GET, "", Map.of(), null));
		assertEquals(true, report.startsWith("Found 4 issues.") && report.contains("Unknown users in group qa: nobody")
				&& report.contains("Users missing in group dev: ann")
				&& report.contains("Unknown groups in user profile ann: ghost")
				&& report.contains("Groups missing in user profile ann: qa"), report);
		assertThrows(UnauthorizedException.class, () -> call(ESolmeRioServiceScope.GLOBAL, "debug-user-group-mapping",
				null, BOB, EHttpMethod.GET, "", Map.of(), null));

		call(ESolmeRioServiceScope.GLOBAL, "debug-user-group-mapping", null, ADMIN, EHttpMethod.GET, "",
				Map.of("resolveInconsistencies", new String[] { "true" }), null);
		assertEquals(Set.of("dev", "qa"), users.getValue("ann").getGroupIds());
		assertEquals(Set.of("ann"), Set.copyOf(groups.getValue("dev").getUserNames()));
		assertEquals(Set.of("ann"), Set.copyOf(groups.getValue("qa").getUserNames()));
		assertEquals(true, text(call(ESolmeRioServiceScope.GLOBAL, "debug-user-group-mapping", null, ADMIN,
				EHttpMethod.GET, "", Map.of(), null)).startsWith("Found 0 issues."));
	}

	/** Sends a registration without login with the JSON content. */
	private HttpResult register(EHttpMethod method, String content) throws Exception {
		return call(ESolmeRioServiceScope.GLOBAL, "register", null, null, method, "", Map.of(), content);
	}

	/**
	 * Registration is not found unless enabled in the server options; when enabled, it takes only PUT, and an empty
	 * email address or user name and a taken user name are answered with a message, without a new user.
	 */
	@Test
	void registrationNeedsEnablingAndValidatesTheUser() throws Exception {
		assertThrows(ServiceNotFoundException.class, () -> register(EHttpMethod.PUT, "{}"));

		RegistrationOptions options = new RegistrationOptions();
		options.enabled = true;
		ServerOptionRegistry.getInstance().putOption("server", "registration.options", null, options,
				IndexUtils.openServerOptionIndex(storageLayer.openGlobalStorageSystem()));
		UserIndex users = storageLayer.openGlobalIndex(UserIndex.class);
		users.setUsersWithoutUserLimitCheck(List.of(BOB), broker);

		assertThrows(MethodNotSupportedException.class, () -> register(EHttpMethod.GET, "{}"));
		assertEquals("\"Email adress may not be empty\"", text(register(EHttpMethod.PUT, "{\"username\":\"x\"}")));
		assertEquals("\"Username may not be empty\"",
				text(register(EHttpMethod.PUT, "{\"emailAddress\":\"x@example.org\"}")));
		assertEquals("\"A user with the username 'bob' already exists.\"", text(
				register(EHttpMethod.PUT, "{\"emailAddress\":\"x@example.org\",\"username\":\"bob\"}")));
		assertEquals(List.of("bob"), users.getAllKeys());
	}

	/** Calls the project roles service as the user with the method, project and content. */
	private HttpResult callProjectRoles(User user, EHttpMethod method, String project, String content)
			throws Exception {
		return call(ESolmeRioServiceScope.GLOBAL, "project-roles", null, user, method, project, Map.of(), content);
	}

	/**
	 * A project administrator may give roles on his project, which lets the new administrator see its roles; without
	 * rights on an existing project its roles are refused (those of a project that doesn't exist are not), and
	 * changes of global roles need the permission to edit them.
	 */
	@Test
	void projectRolesAreChangedByProjectAdministrators() throws Exception {
		storageLayer.openGlobalIndex(PermissionIndex.class).changeProjectRoleAssignments("p", new RoleChange(
				Set.of(new RoleAssignment(ESubjectType.USER, "admin", "Project Administrator")), Set.of()));
		String change = JsonUtils.serializeToJSON(new RoleChange(
				Set.of(new RoleAssignment(ESubjectType.USER, "bob", "Project Administrator")), Set.of()));

		assertThrows(UnauthorizedException.class, () -> callProjectRoles(BOB, EHttpMethod.GET, "p", null));
		callProjectRoles(BOB, EHttpMethod.GET, "new", null);
		assertThrows(UnauthorizedException.class, () -> callProjectRoles(BOB, EHttpMethod.PUT, "", change));

		assertEquals("success", text(callProjectRoles(ADMIN, EHttpMethod.PUT, "p", change)));
		assertEquals(true, text(callProjectRoles(BOB, EHttpMethod.GET, "p", null)).contains("bob"));
	}

	/** The roles still stored under a project name that doesn't exist (anymore) are not shown without rights. */
	@Test
	void storedRolesOfUnknownProjectAreNotShown() throws Exception {
		storageLayer.openGlobalIndex(PermissionIndex.class).changeProjectRoleAssignments("gone", new RoleChange(
				Set.of(new RoleAssignment(ESubjectType.USER, "carol", "Project Administrator")), Set.of()));

		assertEquals(false, text(callProjectRoles(BOB, EHttpMethod.GET, "gone", null)).contains("carol"));
	}

	/** Calls the commit hook without login for the repository as the user with the access key. */
	private HttpResult commitHook(String repository, String user, String accessKey) throws Exception {
		return call(ESolmeRioServiceScope.GLOBAL, "post-commit-hook", null, null, EHttpMethod.POST, "",
				Map.of("repository", new String[] { repository }, "user", new String[] { user }, "access-token",
						new String[] { accessKey }),
				null);
	}

	/**
	 * A commit hook for a repository URL or a prefix of it schedules the triggers of the projects that use such a
	 * repository, if its user's access key matches and he may trigger commit hooks in these projects; otherwise
	 * nothing is scheduled.
	 */
	@Test
	void commitHookSchedulesTriggersOfMatchingRepositories() throws Exception {
		storageLayer.openGlobalIndex(PermissionIndex.class).changeProjectRoleAssignments("p", new RoleChange(
				Set.of(new RoleAssignment(ESubjectType.USER, "admin", "Project Administrator")), Set.of()));
		storageLayer.openGlobalIndex(UserIndex.class).setUsersWithoutUserLimitCheck(List.of(ADMIN, BOB), broker);
		AccessKeyIndex accessKeys = storageLayer.openGlobalIndex(AccessKeyIndex.class);
		accessKeys.setValue("admin", "admin-key");
		accessKeys.setValue("bob", "bob-key");
		RepositoryToTriggerMappingIndex mapping = storageLayer.openProjectStorageSystem("p")
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		mapping.addMapping("https://git.example.org/team/app.git", "AppTrigger");
		mapping.addMapping("https://git.example.org/other/lib.git", "LibTrigger");

		assertThrows(UnauthorizedException.class,
				() -> commitHook("https://git.example.org/team", "admin", "bob-key"));
		assertThrows(UnauthorizedException.class, () -> commitHook("https://git.example.org/team", "bob", "bob-key"));
		assertEquals("success", text(commitHook("https://git.example.org/team", "admin", "admin-key")));

		assertEquals(List.of("AppTrigger"), IndexUtils.openProgressIndex("p", storageLayer)
				.<String> createDistributedDurableList("externallyScheduledTriggers", broker).getAllAndClear());
	}

	/**
	 * A user who may only view the system status reads the service log frequencies but may not delete the log; an
	 * administrator may.
	 */
	@Test
	void onlyAdministratorsDeleteTheServiceLog() throws Exception {
		PermissionIndex permissions = storageLayer.openGlobalIndex(PermissionIndex.class);
		permissions.setGlobalRole(
				new GlobalRole("Monitor", "Views the system status.", EGlobalPermission.VIEW_SYSTEM_STATUS));
		permissions.changeGlobalRoleAssignments(
				new RoleChange(Set.of(new RoleAssignment(ESubjectType.USER, "bob", "Monitor")), Set.of()));
		storageLayer.openGlobalIndex(ServiceLogIndex.class)
				.insertServiceLog(new ShortServiceLog(1000, "projects", "GET", "bob", "", 1, 0, null), null);
		Map<String, String[]> frequencies = Map.of("frequencies", new String[] { "true" });

		assertThrows(UnauthorizedException.class, () -> call(ESolmeRioServiceScope.GLOBAL, "service-short-log", null,
				BOB, EHttpMethod.DELETE, "", Map.of(), null));
		assertTrue(text(call(ESolmeRioServiceScope.GLOBAL, "service-short-log", null, BOB, EHttpMethod.GET, "",
				frequencies, null)).contains("\"project\":\"Maintenance Jobs\",\"info\":0,\"warn\":0,\"error\":1"));
		assertEquals("success", text(call(ESolmeRioServiceScope.GLOBAL, "service-short-log", null, ADMIN,
				EHttpMethod.DELETE, "", Map.of(), null)));
		assertEquals(List.of(), storageLayer.openGlobalIndex(ServiceLogIndex.class).getEntries(0, 2000, false));
	}

	/** A user who may only view the project may not upload a review, which writes a review commit. */
	@Test
	void projectViewerMayNotUploadReviews() throws Exception {
		PermissionIndex permissions = storageLayer.openGlobalIndex(PermissionIndex.class);
		permissions.setProjectRole(new ProjectRole("Reader", "Views the project.", EProjectPermission.VIEW));
		permissions.changeProjectRoleAssignments("p",
				new RoleChange(Set.of(new RoleAssignment(ESubjectType.USER, "bob", "Reader")), Set.of()));

		assertThrows(UnauthorizedException.class, () -> call(ESolmeRioServiceScope.PROJECT, "element-review-upload",
				"p", BOB, EHttpMethod.PUT, "src/A.java", Map.of(), "{\"reviewStatus\":\"ACCEPTED\"}"));
		assertEquals(null, storageLayer.openProjectStorageSystem("p")
				.openProjectIndex(ElementReviewUploadIndex.class, HistoryAccessOption.readHead("main"))
				.getCommitInfo());
	}

	/**
	 * The Bitbucket application is installed by an unsigned request; the installation is replaced only by a request
	 * signed with its shared secret, not by an unsigned one.
	 */
	@Test
	void bitbucketInstallationIsReplacedOnlyWithItsSecret() throws Exception {
		String first = "{\"clientKey\":\"k\",\"sharedSecret\":\"" + "1".repeat(32) + "\"}";
		String second = "{\"clientKey\":\"k\",\"sharedSecret\":\"" + "2".repeat(32) + "\"}";
		SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256),
				new JWTClaimsSet.Builder().issuer("k").build());
		token.sign(new MACSigner("1".repeat(32)));

		assertEquals("ok", text(callBitbucketApplication(first, Map.of())));
		assertThrows(BadRequestException.class, () -> callBitbucketApplication(second, Map.of()));
		assertEquals("1".repeat(32), storageLayer.openGlobalIndex(BitbucketCloudInstallationIndex.class)
				.getAllInstallations().get(0).getSharedSecret());
		assertEquals("ok", text(callBitbucketApplication(second, Map.of("Authorization", "JWT " + token.serialize()))));
		assertEquals("2".repeat(32), storageLayer.openGlobalIndex(BitbucketCloudInstallationIndex.class)
				.getAllInstallations().get(0).getSharedSecret());
	}

	/** Sends the installation event with the content and headers to the Bitbucket application service, anonymously. */
	private HttpResult callBitbucketApplication(String content, Map<String, String> headers) throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance().getService(ESolmeRioServiceScope.GLOBAL,
				"bitbucket-app/").getDeclaredConstructor().newInstance();
		service.init(context.constructServiceInfo(null, null, new ServiceProfilingFactory().provide(),
				new RecordingLogger(), false));
		return service.process(new HttpQuery(EHttpMethod.POST, "installed", Map.of(), headers, Map.of(), content,
				new PairList<>()));
	}
}
