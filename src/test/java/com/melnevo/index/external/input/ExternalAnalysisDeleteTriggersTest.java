package com.melnevo.index.external.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier.AdditionInfo;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the triggers that delete external uploads of a partition or of a commit. */
class ExternalAnalysisDeleteTriggersTest {

	/** Opens the modifier of the external analysis results of project "p". */
	private static ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> modifier(StorageLayer storageLayer)
			throws StorageException {
		return new ExternalUploadIndexModifier<>(storageLayer.openRawProjectStorageSystem("p"),
				storageLayer.getStorageCacheProvider().getCacheProvider("p"), InMemoryStore::new,
				ExternalAnalysisResultIndex.INDEX_NAME, ExternalAnalysisResultIndex.class);
	}

	/** Stores an upload of the partition at the commit, as the integration of an upload does. */
	private static void upload(StorageLayer storageLayer, CommitDescriptor commit, String partition)
			throws StorageException {
		ExternalUploadIndexModifier<ExternalAnalysisCommitInfo> modifier = modifier(storageLayer);
		AdditionInfo addition = modifier.prepareForAddition(commit);
		ParentedCommitDescriptor write = addition.getArtificialWriteCommit();
		HistoryAccessOption access = HistoryAccessOption.readHeadWriteTimestamp(write.getBranchName(),
				write.getTimestamp());
		if (write.getFirstParentCommit() != null) {
			access.setExplicitParentCommit(write.getFirstParentCommit().getBranchName(),
					write.getFirstParentCommit().getTimestamp());
		}
		modifier.getModificationStorageSystem().openProjectIndex(ExternalAnalysisResultIndex.class, access)
				.setCommitInfo(new ExternalAnalysisCommitInfo(commit, "bob", "upload", partition,
						new KeyDelta(List.of(), List.of())));
		modifier.completeAddition(addition);
	}

	/** The uploads of the given partition are deleted; those of other partitions stay. */
	@Test
	void deletesUploadsOfPartitionOnly() throws Exception {
		StorageLayer storageLayer = createStorageLayerWithUploads();

		run(new JobDescriptor("p", DeleteExternalAnalysisPartitionTrigger.class, null, "unit", "test"), storageLayer);

		assertEquals(List.of(20L), uploadTimestamps(storageLayer));
	}

	/**
	 * The upload of the scheduling commit is deleted and, as a later upload follows it, a rollback of the project is
	 * scheduled; a commit without upload changes nothing.
	 */
	@Test
	void deletesUploadOfCommitAndSchedulesRollback() throws Exception {
		StorageLayer storageLayer = createStorageLayerWithUploads();

		run(new JobDescriptor("p", DeleteExternalAnalysisResultTrigger.class, new CommitDescriptor("main", 25), "test"),
				storageLayer);
		assertEquals(List.of(10L, 20L, 30L), uploadTimestamps(storageLayer));
		run(new JobDescriptor("p", DeleteExternalAnalysisResultTrigger.class, new CommitDescriptor("main", 20), "test"),
				storageLayer);

		assertEquals(List.of(10L, 30L), uploadTimestamps(storageLayer));
		List<JobDescriptor> jobs = IndexUtils.openProgressIndex("p", storageLayer)
				.<JobDescriptor> createDistributedDurableList("externallyScheduledJobs", storageLayer.getMessageBroker())
				.getAllAndClear();
		assertEquals(List.of(RollbackTrigger.class.getName()), jobs.stream().map(JobDescriptor::getTriggerName).toList());
	}

	/** Creates a storage layer in memory with uploads of project "p" at 10 and 30 ("unit") and 20 ("lint"). */
	private static StorageLayer createStorageLayerWithUploads() throws StorageException {
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		IndexSchema schema = new IndexSchema();
		schema.addEntry(ExternalAnalysisResultIndex.INDEX_NAME, new SchemaEntry(ExternalAnalysisResultIndex.class,
				new EStorageOption[] { EStorageOption.BRANCHED, EStorageOption.COMPRESSED, EStorageOption.BACKUP,
						EStorageOption.NO_ROLLBACK }));
		storageLayer.saveProjectIndexSchema("p", schema);
		upload(storageLayer, new CommitDescriptor("main", 10), "unit");
		upload(storageLayer, new CommitDescriptor("main", 20), "lint");
		upload(storageLayer, new CommitDescriptor("main", 30), "unit");
		return storageLayer;
	}

	/** Creates, initializes and runs the trigger of the job. */
	private static void run(JobDescriptor job, StorageLayer storageLayer) throws Exception {
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(job.getTriggerName());
		trigger.init(job, storageLayer, new NoOpLogger(), null, null, null, null, null);
		trigger.execute();
	}

	/** Returns the sorted timestamps of the stored uploads of project "p". */
	private static List<Long> uploadTimestamps(StorageLayer storageLayer) throws StorageException {
		List<ExternalAnalysisCommitInfo> infos = ExternalUploadIndexBase
				.loadCommitInfos(modifier(storageLayer).getInputResultStore());
		return infos.stream().map(info -> info.getCommit().getTimestamp()).sorted().toList();
	}
}
