package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import com.melnevo.index.configuration.CheckConfiguration;
import com.melnevo.index.tracking.FindingsTracker;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.labeling.GitBranchLabelerRunnableTest;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Configures a project with the Git connector on a local repository and runs the change retriever job as the worker
 * runs it: the commit tree then holds every commit on its branch.
 */
class GitProjectChangeRetrievalTest {

	/** The project. */
	private static final String PROJECT = "git-demo";

	/** The change retriever job reads the commits of both branches into the repository's commit tree. */
	@Test
	void changeRetrieverJobFillsCommitTree(@TempDir File temp) throws Exception {
		File repository = new File(temp, "repo");
		Map<String, String> commits = GitBranchLabelerRunnableTest.createRepository(repository);
		StorageLayer storageLayer = createStorageLayer();
		GitRepositoryConnectorDescriptor connector = createProject(storageLayer, repository, false);

		JobDescriptor job = new JobDescriptor(PROJECT, ETriggerType.BLOCK, "GitChangeRetriever", null, true, "test");
		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		JobExecutionResult result = new WorkerJobExecutor("w", new InstanceConfiguration(), storageLayer,
				storageLayer.openGlobalIndex(DeltaIndex.class), new SpecificationLoader(), new LocalLockProvider(),
				new File(temp, "tmp"), lock,
				storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"))
				.executeJob(new ScheduledJob(1, job));
		lock.exitNoShutdownRegion();

		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, result.getResult());
		assertEquals(Set.of("main@" + commits.get("one"), "main@" + commits.get("two"),
				"feature@" + commits.get("three"), "main@" + commits.get("four")),
				storageLayer.openProjectStorageSystem(PROJECT)
						.openProjectIndex(CommitTreeIndex.class, connector.getCommitTreeName(), null).loadTree()
						.getAllNodes().stream().map(node -> node.getRevision().toString()).collect(Collectors.toSet()));
	}

	/**
	 * On a project with the checks and the findings tracker, the worker's job loop (as it runs after the licence wait)
	 * schedules the periodic change retriever; its next commit's change of the commit tree starts the content updater,
	 * whose content delta starts the check processor, whose findings delta starts the findings tracker.
	 */
	@Test
	void workerLoopRunsChainFromChangeRetrieverToFindingsTracker(@TempDir File temp) throws Exception {
		File repository = new File(temp, "repo");
		GitBranchLabelerRunnableTest.createRepository(repository);
		StorageLayer storageLayer = createStorageLayer();
		createProject(storageLayer, repository, true);
		SpecificationLoader loader = new SpecificationLoader();
		DurableIdGenerator ids = storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class)
				.createDistributedDurableIdGenerator("t");
		List<String> triggers = new ArrayList<>();
		WorkerThread worker = new WorkerThread("w", new WorkerClusterStatus("p"), new InstanceConfiguration(),
				storageLayer, loader, new LocalLockProvider(), new SchedulingData(storageLayer, loader, ids, 1), ids,
				() -> {
				}) {
			@Override
			protected JobExecutionResult executeJob(ScheduledJob job) throws StorageException {
				JobExecutionResult result = super.executeJob(job);
				triggers.add(job.getTriggerName() + " " + result.getResult());
				return result;
			}
		};
		Method performWork = WorkerThread.class.getDeclaredMethod("performWork");
		performWork.setAccessible(true);
		for (int i = 0; i < 50 && triggers.size() < 4; i++) {
			performWork.invoke(worker);
		}
		assertEquals(List.of("GitChangeRetriever", "GitContentUpdater", "CheckProcessor", "FindingsTracker").stream()
				.map(name -> name + " COMPLETED_SUCCESSFULLY").collect(Collectors.toList()), triggers);
	}

	/** Creates a storage layer in memory with the global schema. */
	private static StorageLayer createStorageLayer() throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		return storageLayer;
	}

	/**
	 * Creates the project with the Git connector on the repository (with the default checks and the findings tracker
	 * if analysed) and the connector's default branch, as the project creator does.
	 */
	private static GitRepositoryConnectorDescriptor createProject(StorageLayer storageLayer, File repository,
			boolean analysed) throws Exception {
		ServerOptionRegistry.getInstance().putOption("server", AccountCredentialsOption.OPTION_NAME, "local",
				new AccountCredentialsOption(), storageLayer.openGlobalIndex(ServerOptionIndex.class));

		GitRepositoryConnectorDescriptor connector = new GitRepositoryConnectorDescriptor();
		connector.setProjectId(PROJECT);
		connector.getOptionByName("Repository identifier").setValue("git");
		connector.getOptionByName("Default branch name").setValue("main");
		connector.getOptionByName("Branch Name").setValue("main");
		connector.getOptionByName("Enable branch analysis").setValue("true");
		connector.getOptionByName("Account").setValue("local");
		connector.init(new ConfigurationInitializationContext(storageLayer.openGlobalStorageSystem(),
				name -> new ExternalCredentials(name, repository.toURI().toString())));
		ProjectCreationProxy proxy = new ProjectCreationProxy(PROJECT, EnumSet.of(ELanguage.JAVA));
		connector.configureProject(proxy);
		if (analysed) {
			new CheckConfiguration().configureProject(proxy);
			proxy.createTrigger(new TriggerBuilder(FindingsTracker.class, ETriggerConcurrency.PARALLEL));
		}
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);
		storageLayer.openProjectStorageSystem(PROJECT).openProjectIndex(CommitDescriptorIndex.class, null)
				.setDefaultBranchName("main");
		return connector;
	}
}
