package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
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
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.shared.CommitDescriptor;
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
	 * The worker's job loop (as it runs after the licence wait) runs the change retriever and, for each commit it
	 * schedules, the content updater, which marks that commit's node in the commit tree (as empty: without a licence
	 * the connection includes no file, so no content is stored and no check runs); the periodic checks of each
	 * following minute therefore find no dead repository connector, and no rollback runs.
	 */
	@Test
	void workerLoopMarksEachCommitSoPeriodicChecksRollNothingBack(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = createStorageLayer();
		List<String> triggers = new ArrayList<>();
		SchedulingData schedulingData = analyseAllCommits(temp, storageLayer, triggers);

		assertEquals(4, Collections.frequency(triggers, "GitContentUpdater COMPLETED_SUCCESSFULLY"));
		assertEquals(List.of(), triggers.stream().filter(trigger -> !trigger.startsWith("Git")).toList());
		assertEquals(Set.of(ECommitTreeNodeState.EMPTY), loadTree(storageLayer).getAllNodes().stream()
				.map(CommitTreeNode::getState).collect(Collectors.toSet()));
		assertEquals(0, schedulingData.getOrCreateProjectSchedulingData(PROJECT).getJobQueueSize());
	}

	/**
	 * A rollback requested to the first commit (on both branches), as the periodic checks request it, runs once: it
	 * outputs the commits it keeps, so it is not requested again, and the first commit stays analysed.
	 */
	@Test
	void requestedRollbackRunsOnce(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = createStorageLayer();
		List<String> triggers = new ArrayList<>();
		SchedulingData schedulingData = analyseAllCommits(temp, storageLayer, triggers);
		CommitDescriptor first = loadTree(storageLayer).getAllNodes().stream()
				.map(CommitTreeNode::getAdjustedCommitDescriptor).min(CommitDescriptor.BY_TIMESTAMP_COMPARATOR).get();
		triggers.clear();

		schedulingData.getOrCreateProjectSchedulingData(PROJECT).runWithSchedulingHelper(helper -> helper
				.scheduleJob(new JobDescriptor(PROJECT, RollbackTrigger.class, new RollbackRequestedCommitDescriptor(
						List.of(first, new CommitDescriptor("feature", first.getTimestamp())), "test"), true, "test")));
		runUntilIdle(schedulingData, storageLayer, triggers);

		assertEquals(1, Collections.frequency(triggers, RollbackTrigger.class.getName() + " COMPLETED_SUCCESSFULLY"));
		assertEquals(ECommitTreeNodeState.EMPTY, loadTree(storageLayer)
				.getNodeByBranchAndAdjustedTimestamp(first.getBranchName(), first.getTimestamp()).getState());
	}

	/**
	 * A failing job of the periodic change retriever (its repository is gone) is scheduled again, but waits for its
	 * reschedule delay instead of running again at once.
	 */
	@Test
	void failedJobWaitsForItsDelay(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = createStorageLayer();
		createProject(storageLayer, new File(temp, "missing"), false);
		List<String> triggers = new ArrayList<>();
		SchedulingData schedulingData = createSchedulingData(storageLayer);
		WorkerThread worker = createWorker(storageLayer, schedulingData, triggers);
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			performWork(worker);
		}

		assertEquals(1, triggers.size());
		assertEquals("GitChangeRetriever COMPLETED_WITH_ERROR", triggers.get(0));
		schedulingData.getOrCreateProjectSchedulingData(PROJECT).runWithSchedulingHelper(
				helper -> assertEquals(true, helper.existsJob("GitChangeRetriever", null, true)));
	}

	/**
	 * Creates the Git project on the test repository and runs the worker loop, with the periodic checks of a full
	 * minute after each idle loop, until the change retriever has scheduled every commit.
	 */
	private static SchedulingData analyseAllCommits(File temp, StorageLayer storageLayer, List<String> triggers)
			throws Exception {
		File repository = new File(temp, "repo");
		GitBranchLabelerRunnableTest.createRepository(repository);
		createProject(storageLayer, repository, true);
		SchedulingData schedulingData = createSchedulingData(storageLayer);
		for (int minute = 1; minute <= 5; minute++) {
			runUntilIdle(schedulingData, storageLayer, triggers);
			long seconds = 60L * minute;
			schedulingData.getOrCreateProjectSchedulingData(PROJECT).runWithPeriodicJobSupport(support -> {
				try {
					support.schedulePeriodicJobs(seconds, false);
				} catch (StorageException e) {
					throw new AssertionError(e);
				}
			});
		}
		runUntilIdle(schedulingData, storageLayer, triggers);
		return schedulingData;
	}

	/** Runs the worker's job loop until it finds no more work (at most 50 times). */
	private static void runUntilIdle(SchedulingData schedulingData, StorageLayer storageLayer, List<String> triggers)
			throws Exception {
		WorkerThread worker = createWorker(storageLayer, schedulingData, triggers);
		for (int i = 0; i < 50 && (boolean) performWork(worker); i++) {
			// loop until idle
		}
	}

	/** Creates the scheduling data of the worker cluster. */
	private static SchedulingData createSchedulingData(StorageLayer storageLayer) throws Exception {
		return new SchedulingData(storageLayer, new SpecificationLoader(), storageLayer
				.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"), 1);
	}

	/** Creates a worker thread that records the trigger and result of each job it executes. */
	private static WorkerThread createWorker(StorageLayer storageLayer, SchedulingData schedulingData,
			List<String> triggers) throws Exception {
		DurableIdGenerator ids = storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class)
				.createDistributedDurableIdGenerator("t");
		return new WorkerThread("w", new WorkerClusterStatus("p"), new InstanceConfiguration(), storageLayer,
				new SpecificationLoader(), new LocalLockProvider(), schedulingData, ids, () -> {
				}) {
			@Override
			protected JobExecutionResult executeJob(ScheduledJob job) throws StorageException {
				JobExecutionResult result = super.executeJob(job);
				triggers.add(job.getTriggerName() + " " + result.getResult());
				return result;
			}
		};
	}

	/** Runs the worker's loop body once, as the worker does after its licence wait; returns whether it had work. */
	private static Object performWork(WorkerThread worker) throws Exception {
		Method performWork = WorkerThread.class.getDeclaredMethod("performWork");
		performWork.setAccessible(true);
		return performWork.invoke(worker);
	}

	/** Loads the commit tree of the project's repository. */
	private static CommitTree loadTree(StorageLayer storageLayer) throws Exception {
		return storageLayer.openProjectStorageSystem(PROJECT).openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository("git"), null).loadTree();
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
