package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.core.tfs.TfsConnection;
import com.melnevo.index.repository.tfs.TfsRepositoryConnectorDescriptor;
import com.melnevo.index.repository.tfs.TfsRepositoryInfoIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.EnumSet;
import java.util.OptionalInt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * Configures a project with the TFS connector and runs its change retriever job as the worker runs it, on the
 * stand-in of the TFS SDK: a server that holds no changesets.
 */
class TfsProjectChangeRetrievalTest {

	/** The URL of the project collection (the stand-in contacts no server). */
	private static final String URL = "http://localhost/tfs/DefaultCollection";

	/**
	 * The change retriever job scans the server up to its latest changeset and leaves the commit tree empty; checking
	 * the connection fails as for a server that cannot be reached.
	 */
	@Test
	void changeRetrieverJobScansEmptyServer(@TempDir File temp) throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		storageLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(new ExternalCredentials("tfs", URL));
		TfsRepositoryConnectorDescriptor connector = new TfsRepositoryConnectorDescriptor();
		connector.getOptionByName("Repository identifier").setValue("tfs");
		connector.getOptionByName("Default branch name").setValue("main");
		connector.getOptionByName("Path suffix").setValue("$/Project");
		connector.getOptionByName("Account").setValue("tfs");
		ProjectCreationProxy proxy = new ProjectCreationProxy("p", EnumSet.of(ELanguage.JAVA));
		connector.configureProject(proxy);
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);

		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		WorkerJobExecutor executor = new WorkerJobExecutor("w", new InstanceConfiguration(), storageLayer,
				storageLayer.openGlobalIndex(DeltaIndex.class), new SpecificationLoader(), new LocalLockProvider(),
				new File(temp, "tmp"), lock,
				storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"));
		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, executor.executeJob(new ScheduledJob(1,
				new JobDescriptor("p", ETriggerType.BLOCK, "TfsChangeRetriever", null, true, "test"))).getResult());
		lock.exitNoShutdownRegion();
		SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem("p");
		assertEquals(0, project.openProjectIndex(CommitTreeIndex.class, connector.getCommitTreeName(), null)
				.loadTree().getAllNodes().size());
		assertEquals(OptionalInt.of(0), project.openProjectIndex(TfsRepositoryInfoIndex.class, null)
				.getLastScanRevision());

		assertThrows(ConnectorValidationException.class, () -> TfsConnection.validate(URL, "user", "password"));
	}
}
