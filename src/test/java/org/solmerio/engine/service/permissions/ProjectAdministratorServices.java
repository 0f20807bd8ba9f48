package org.solmerio.engine.service.permissions;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The set-up shared by the tests of project services called by the administrator "admin" of project "p" over storage
 * in memory, as the service handler calls them.
 */
final class ProjectAdministratorServices {

	/** The project administrator. */
	static final User ADMIN = new User("admin", "Ad", "Min", "admin@example.org", null);

	/** Not instantiated. */
	private ProjectAdministratorServices() {
	}

	/** Registers the caches and the services. */
	static void registerCachesAndServices() {
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		ServiceRegistry.getInstance().findAndRegisterServices();
	}

	/** Creates project "p" with the project schema, makes "admin" its administrator and returns its storage system. */
	static SchemaAwareStorageSystem createAdministeredProject(StorageLayer storageLayer, IndexSchema projectSchema)
			throws Exception {
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		storageLayer.saveProjectIndexSchema("p", projectSchema);
		storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("p", "p"));
		storageLayer.openGlobalIndex(PermissionIndex.class).changeProjectRoleAssignments("p", new RoleChange(
				Set.of(new RoleAssignment(ESubjectType.USER, "admin", "Project Administrator")), Set.of()));
		return storageLayer.openProjectStorageSystem("p");
	}

	/** Creates project "p" with an empty project schema and default branch "main" as {@link #createAdministeredProject}. */
	static SchemaAwareStorageSystem createProjectOnMain(StorageLayer storageLayer) throws Exception {
		SchemaAwareStorageSystem project = createAdministeredProject(storageLayer, new IndexSchema());
		project.openProjectIndex(CommitDescriptorIndex.class, null).setDefaultBranchName("main");
		return project;
	}

	/** Returns the service info of the administrator in project "p" over the storage layer. */
	static ISolmeRioServiceInfo adminServiceInfo(StorageLayer storageLayer) throws Exception {
		return new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo("p", ADMIN, new ServiceProfilingFactory().provide(), new RecordingLogger(), false);
	}

	/** Calls the project service with the id with the service info, method, target, parameters, content and parts. */
	static HttpResult callProjectService(ISolmeRioServiceInfo serviceInfo, String id, EHttpMethod method, String target,
			Map<String, String[]> parameters, String content, PairList<String, LazyMultiPartContent> parts)
			throws Exception {
		ISolmeRioService service = ServiceRegistry.getInstance().getService(ESolmeRioServiceScope.PROJECT, id)
				.getDeclaredConstructor().newInstance();
		service.init(serviceInfo);
		return service.process(new HttpQuery(method, target, parameters, Map.of(), Map.of(), content, parts));
	}

	/** Calls the project service with the id with a GET of the target and parameters; returns the answer as text. */
	static String getText(ISolmeRioServiceInfo serviceInfo, String id, String target, Map<String, String[]> parameters)
			throws Exception {
		return text(callProjectService(serviceInfo, id, EHttpMethod.GET, target, parameters, null, new PairList<>()));
	}

	/** Returns the payload of the result as text. */
	static String text(HttpResult result) {
		return new String(result.getPayload(), StandardCharsets.UTF_8);
	}
}
