package org.solmerio.engine.index.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/** Tests the global index of projects with its alias resolution. */
class ProjectIndexTest {

	/** Registers the cache of project aliases that the project index needs. */
	@BeforeAll
	static void registerCaches() {
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
	}

	/** Creates a project with the given id and alias. */
	private static ProjectInfo project(String id, String alias) {
		ProjectInfo project = new ProjectInfo(id, id);
		project.setAlias(alias);
		return project;
	}

	/**
	 * Aliases resolve to their project and win over ids; a changed or removed project is no longer found under its
	 * old alias; patterns match ids and aliases; writes that bypass the alias cache are refused.
	 */
	@Test
	void resolvesAliasesAndPatterns() throws StorageException {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		ProjectIndex index = storageLayer.openGlobalIndex(ProjectIndex.class);
		index.setProject(project("p1", "shop"));
		index.setProject(project("p2", "p1"));
		index.setProject(project("web-app", null));

		assertEquals("p1", index.resolveProject("shop").getId());
		assertEquals("p2", index.resolveProject("p1").getId());
		assertEquals("p1", index.getProjectWithoutAliasResolution("p1").getId());
		assertEquals("web-app", index.resolveAlias("web-app"));
		assertNull(index.resolveAlias(null));
		assertEquals(Set.of("p1", "web-app"), index.resolvePatterns(List.of("sh*", "web-*")));

		index.setProject(project("p1", "store"));
		assertNull(storageLayer.openGlobalIndex(ProjectIndex.class).resolveProject("shop"));
		assertEquals("p1", index.resolveAlias("store"));
		index.removeValue("p1");
		assertNull(index.resolveProject("store"));

		assertThrows(UnsupportedOperationException.class, () -> index.setValue("x", project("x", null)));
		assertThrows(UnsupportedOperationException.class, () -> index.getValue("p2"));
	}
}
