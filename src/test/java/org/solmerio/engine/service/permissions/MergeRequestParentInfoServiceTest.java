package org.solmerio.engine.service.permissions;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * Tests the merge request parent info service as the service handler runs it, found in the service registry (in this
 * package to make the caller a project administrator).
 */
class MergeRequestParentInfoServiceTest {

	/** Two commits without a common ancestor in the analyzed history get the transport with the error message. */
	@Test
	void reportsMissingCommonAncestor() throws Exception {
		ProjectAdministratorServices.registerCachesAndServices();
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		ProjectAdministratorServices.createAdministeredProject(storageLayer, new IndexSchema());

		String answer = ProjectAdministratorServices.getText(ProjectAdministratorServices.adminServiceInfo(storageLayer),
				"merge-request-parent-info", "", Map.of("source", new String[] { "feature:2000" }, "target",
						new String[] { "master:1000" }));
		assertTrue(answer.contains("Could not find a common ancestor commit for"), answer);
	}
}
