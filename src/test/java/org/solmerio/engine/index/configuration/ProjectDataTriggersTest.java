package org.solmerio.engine.index.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the triggers that copy and delete the data of a project. */
class ProjectDataTriggersTest {

	/** A value stored in the tests. */
	private static final byte[] VALUE = "value".getBytes(StandardCharsets.UTF_8);

	/** A key stored in the tests. */
	private static final byte[] KEY = "key".getBytes(StandardCharsets.UTF_8);

	/** Registers the cache of project aliases that the project index needs. */
	@BeforeAll
	static void registerCaches() {
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
	}

	/** Creates a storage layer in memory with an empty global schema. */
	private static StorageLayer createStorageLayer() throws SolmeRioException {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		return storageLayer;
	}

	/** Creates, initializes and runs the trigger of the given class for the given job. */
	private static PrivilegedTriggerBase run(Class<? extends PrivilegedTriggerBase> triggerClass, JobDescriptor job,
			StorageLayer storageLayer) throws SolmeRioException, TriggerCompilationException {
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(triggerClass.getName());
		trigger.init(job, storageLayer, new NoOpLogger(), null, null, null, null, null);
		trigger.execute();
		return trigger;
	}

	/** Saves a schema with the given stores (each with the given options) for the project. */
	private static void saveSchema(StorageLayer storageLayer, String project, List<String> stores,
			EStorageOption... options) throws SolmeRioException {
		IndexSchema schema = new IndexSchema();
		for (String store : stores) {
			schema.addEntry(store, new SchemaEntry(SessionIndex.class, options));
		}
		storageLayer.saveProjectIndexSchema(project, schema);
	}

	/**
	 * Only backed-up stores that the target has too are copied, and the paused target is resumed; stores of other
	 * kinds or missing in the target are left out.
	 */
	@Test
	void copiesBackedUpStoresAndResumesTarget() throws SolmeRioException, TriggerCompilationException {
		StorageLayer storageLayer = createStorageLayer();
		IndexSchema source = new IndexSchema();
		source.addEntry("backup", new SchemaEntry(SessionIndex.class, new EStorageOption[] { EStorageOption.BACKUP }));
		source.addEntry("cache", new SchemaEntry(SessionIndex.class, new EStorageOption[0]));
		source.addEntry("only-source", new SchemaEntry(SessionIndex.class, new EStorageOption[] { EStorageOption.BACKUP }));
		storageLayer.saveProjectIndexSchema("from", source);
		saveSchema(storageLayer, "to", List.of("backup", "cache"));
		for (String store : List.of("backup", "cache", "only-source")) {
			storageLayer.openRawProjectStorageSystem("from").openStore(store).put(KEY, VALUE);
		}
		ProjectSchedulingFilter.modifyProjectSchedulingFilter(storageLayer.openGlobalStorageSystem(),
				filter -> filter.pauseProject("to"));

		run(CopyProjectDataTrigger.class, new JobDescriptor("from", CopyProjectDataTrigger.class, null, "to", "test"),
				storageLayer);

		assertArrayEquals(VALUE, storageLayer.openRawProjectStorageSystem("to").openStore("backup").get(KEY));
		assertNull(storageLayer.openRawProjectStorageSystem("to").openStore("cache").get(KEY));
		assertNull(storageLayer.openRawProjectStorageSystem("to").openStore("only-source").get(KEY));
		ProjectSchedulingFilter.modifyProjectSchedulingFilter(storageLayer.openGlobalStorageSystem(),
				filter -> assertFalse(filter.isProjectPaused("to")));
	}

	/** Deleting a project removes its storage and its entry in the project index, and not those of others. */
	@Test
	void deletesStorageAndIndexEntryOfProject() throws SolmeRioException, TriggerCompilationException {
		StorageLayer storageLayer = createStorageLayer();
		ProjectIndex projects = storageLayer.openGlobalIndex(ProjectIndex.class);
		for (String project : List.of("gone", "kept")) {
			projects.setProject(new ProjectInfo(project, project));
			saveSchema(storageLayer, project, List.of("store"));
			storageLayer.openRawProjectStorageSystem(project).openStore("store").put(KEY, VALUE);
		}

		PrivilegedTriggerBase trigger = run(DeleteProjectTrigger.class,
				new JobDescriptor("gone", DeleteProjectTrigger.class, null, "test"), storageLayer);

		assertEquals(EPostTriggerSchedulerAction.DELETE_PROJECT, trigger.getPostTriggerSchedulerAction());
		assertNull(storageLayer.openRawProjectStorageSystem("gone").openStore("store").get(KEY));
		assertArrayEquals(VALUE, storageLayer.openRawProjectStorageSystem("kept").openStore("store").get(KEY));
		ProjectIndex projectsAfter = storageLayer.openGlobalIndex(ProjectIndex.class);
		assertNull(projectsAfter.resolveProject("gone"));
		assertEquals("kept", projectsAfter.resolveProject("kept").getId());
	}
}
