package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.eclipse.jgit.api.Git;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.util.IndexUtils;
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
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.index.CommitHookService;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.labeling.GitBranchLabelerRunnableTest;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Configures a project with the Git connector on a local repository, reached through an account of the accounts
 * service, and runs the change retriever job as the worker runs it: the commit tree then holds every commit on its
 * branch.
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

		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, runChangeRetriever(storageLayer, temp));
		assertEquals(Set.of("main@" + commits.get("one"), "main@" + commits.get("two"),
				"feature@" + commits.get("three"), "main@" + commits.get("four")), commitTree(storageLayer, connector));
	}

	/**
	 * On the unchanged repository the change retriever runs again (comparing and then skipping) without error; a commit
	 * made then is in the commit tree after its next run; a push of the repository announced through the commit hook
	 * schedules it.
	 */
	@Test
	void changeRetrieverSeesNextCommitAndIsScheduledByCommitHook(@TempDir File temp) throws Exception {
		File repository = new File(temp, "repo");
		GitBranchLabelerRunnableTest.createRepository(repository);
		StorageLayer storageLayer = createStorageLayer();
		GitRepositoryConnectorDescriptor connector = createProject(storageLayer, repository, false);
		runChangeRetriever(storageLayer, temp);
		Set<String> commits = commitTree(storageLayer, connector);

		for (int run = 0; run < 2; run++) {
			assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, runChangeRetriever(storageLayer, temp));
			assertEquals(commits, commitTree(storageLayer, connector));
		}
		String next;
		try (Git git = Git.open(repository)) {
			git.checkout().setName("main").call();
			next = git.commit().setAllowEmpty(true).setMessage("five").call().getName();
		}
		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, runChangeRetriever(storageLayer, temp));
		assertTrue(commitTree(storageLayer, connector).contains("main@" + next));

		CommitHookService.extractAndScheduleAffectedTriggers(repository.toURI().toString(), storageLayer, null);
		assertEquals(List.of("GitChangeRetriever"), IndexUtils.openProgressIndex(PROJECT, storageLayer)
				.<String> createDistributedDurableList("externallyScheduledTriggers", storageLayer.getMessageBroker())
				.getAllAndClear());
	}

	/** Runs the change retriever job as the worker runs it and returns its result. */
	private static JobExecutionResult.EJobResult runChangeRetriever(StorageLayer storageLayer, File temp)
			throws Exception {
		JobDescriptor job = new JobDescriptor(PROJECT, ETriggerType.BLOCK, "GitChangeRetriever", null, true, "test");
		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		try {
			return new WorkerJobExecutor("w", new InstanceConfiguration(), storageLayer,
					storageLayer.openGlobalIndex(DeltaIndex.class), new SpecificationLoader(), new LocalLockProvider(),
					new File(temp, "tmp"), lock,
					storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"))
					.executeJob(new ScheduledJob(1, job)).getResult();
		} finally {
			lock.exitNoShutdownRegion();
		}
	}

	/** Returns the commits in the repository's commit tree as "branch@commit". */
	private static Set<String> commitTree(StorageLayer storageLayer, GitRepositoryConnectorDescriptor connector)
			throws StorageException {
		return storageLayer.openProjectStorageSystem(PROJECT)
				.openProjectIndex(CommitTreeIndex.class, connector.getCommitTreeName(), null).loadTree().getAllNodes()
				.stream().map(node -> node.getRevision().toString()).collect(Collectors.toSet());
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
		StorageCacheRegistry.registerGlobalCacheFactory(PermissionCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(GlobalSchemaRegistry.getInstance().getSchema());
		return storageLayer;
	}

	/**
	 * Creates the project with the Git connector on the repository of the account "local-git", created through the
	 * accounts service by an administrator (with the default checks and the findings tracker if analysed), and the
	 * connector's default branch and configuration data, as the project creator does.
	 */
	private static GitRepositoryConnectorDescriptor createProject(StorageLayer storageLayer, File repository,
			boolean analysed) throws Exception {
		UserGroup admins = new UserGroup("admins");
		storageLayer.openGlobalIndex(UserGroupIndex.class).setGroup(admins);
		PermissionUtils.assignAdminPermissions(admins, storageLayer.openGlobalIndex(PermissionIndex.class));
		User admin = new User("admin", "Ad", "Min", "admin@example.org", null);
		admin.addGroupIds(Set.of("admins"));
		ServiceRegistry.getInstance().findAndRegisterServices();
		ISolmeRioService accounts = ServiceRegistry.getInstance()
				.getService(ESolmeRioServiceScope.GLOBAL, "external-credentials").getDeclaredConstructor().newInstance();
		accounts.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo(null, admin, new ServiceProfilingFactory().provide(), new RecordingLogger(), false));
		accounts.process(new HttpQuery(EHttpMethod.PUT, "local-git", Map.of(), Map.of(), Map.of(),
				"{\"credentialsName\": \"local-git\", \"uri\": \"" + repository.toURI() + "\"}", new PairList<>()));

		GitRepositoryConnectorDescriptor connector = new GitRepositoryConnectorDescriptor();
		connector.setProjectId(PROJECT);
		connector.getOptionByName("Repository identifier").setValue("git");
		connector.getOptionByName("Default branch name").setValue("main");
		connector.getOptionByName("Branch Name").setValue("main");
		connector.getOptionByName("Enable branch analysis").setValue("true");
		connector.getOptionByName("Account").setValue("local-git");
		connector.init(new ConfigurationInitializationContext(storageLayer.openGlobalStorageSystem(),
				storageLayer.openGlobalIndex(ExternalCredentialsIndex.class)));
		ProjectCreationProxy proxy = new ProjectCreationProxy(PROJECT, EnumSet.of(ELanguage.JAVA));
		connector.configureProject(proxy);
		if (analysed) {
			new CheckConfiguration().configureProject(proxy);
			proxy.createTrigger(new TriggerBuilder(FindingsTracker.class, ETriggerConcurrency.PARALLEL));
		}
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);
		connector.storeConfigurationData(storageLayer.openProjectStorageSystem(PROJECT));
		storageLayer.openProjectStorageSystem(PROJECT).openProjectIndex(CommitDescriptorIndex.class, null)
				.setDefaultBranchName("main");
		return connector;
	}
}
