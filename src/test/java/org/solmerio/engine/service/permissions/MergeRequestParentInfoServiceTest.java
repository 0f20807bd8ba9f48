package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.worker.RecordingLogger;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Tests the merge request parent info service as the service handler runs it, found in the service registry (in this
 * package to make the caller a project administrator).
 */
class MergeRequestParentInfoServiceTest {

	/** Two commits without a common ancestor in the analyzed history get the transport with the error message. */
	@Test
	void reportsMissingCommonAncestor() throws Exception {
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		ServiceRegistry.getInstance().findAndRegisterServices();
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		storageLayer.saveProjectIndexSchema("p", new IndexSchema());
		storageLayer.openGlobalIndex(ProjectIndex.class).setProject(new ProjectInfo("p", "p"));
		User admin = new User("admin", "Ad", "Min", "admin@example.org", null);
		storageLayer.openGlobalIndex(PermissionIndex.class).changeProjectRoleAssignments("p", new RoleChange(
				Set.of(new RoleAssignment(ESubjectType.USER, "admin", "Project Administrator")), Set.of()));
		StaticServiceContext context = new StaticServiceContext(storageLayer, null, "/",
				ServerConfiguration.defaultConfiguration(), null);

		ISolmeRioService service = ServiceRegistry.getInstance()
				.getService(ESolmeRioServiceScope.PROJECT, "merge-request-parent-info").getDeclaredConstructor()
				.newInstance();
		service.init(context.constructServiceInfo("p", admin, new ServiceProfilingFactory().provide(),
				new RecordingLogger(), false));
		String answer = new String(service.process(new HttpQuery(EHttpMethod.GET, "",
				Map.of("source", new String[] { "feature:2000" }, "target", new String[] { "master:1000" }),
				Map.of(), Map.of(), null, new PairList<>())).getPayload(), StandardCharsets.UTF_8);
		assertTrue(answer.contains("Could not find a common ancestor commit for"), answer);
	}
}
