package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryUpdater;
import static java.nio.charset.StandardCharsets.UTF_8;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Optional;
import java.util.TimeZone;
import org.eclipse.jgit.lib.PersonIdent;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestProvider.SourceBranchAndCommit;
import com.melnevo.index.merge_request.MergeRequestUtils;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.NoOpLogger;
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
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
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
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import com.melnevo.index.configuration.CheckConfiguration;
import com.melnevo.index.report.AnalysisReportConfiguration;
import com.melnevo.index.tracking.FindingsTracker;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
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
	static final String PROJECT = "git-demo";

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
	 * made then is in the commit tree after its next run.
	 */
	@Test
	void changeRetrieverSeesNextCommit(@TempDir File temp) throws Exception {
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
					storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class)
							.createDistributedDurableIdGenerator("t")).executeJob(new ScheduledJob(1, job)).getResult();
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
	 * The change retriever records the revision of each commit it schedules: a merge request whose head is the last
	 * commit of the live branch resolves to that analysed commit, one whose head was never analysed to none.
	 */
	@Test
	void mergeRequestHeadResolvesToAnalysedCommit(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = createStorageLayer();
		analyseAllCommits(temp, storageLayer, new ArrayList<>());
		CommitTreeNode head = loadTree(storageLayer).getAllNodes().stream().filter(node -> node.getRevision()
				.getBranchName().equals("main"))
				.max(Comparator.comparingLong(node -> node.getAdjustedCommitDescriptor().getTimestamp())).get();
		SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem(PROJECT);
		for (String sha : List.of(head.getRevision().getRevision(), "0123abcd")) {
			MergeRequest request = new MergeRequest(new MergeRequestIdentifier("repo", 1), EMergeRequestStatus.OPEN,
					"t", new SourceBranchAndCommit("feature", sha), "main", "");
			assertEquals(sha.equals("0123abcd") ? Optional.empty() : Optional.of(head.getAdjustedCommitDescriptor()),
					MergeRequestUtils.retrieveMergeRequestHeadCommitIfLive(request,
							project.openProjectIndex(RepositoryRevisionIndex.class, null),
							project.openProjectIndex(BranchAnalysisStateIndex.class, null)));
		}
	}

	/**
	 * After a force push that replaces the last commit of the main branch, the change retriever requests the rollback
	 * to before that commit (recording it, so that it is warned about once), which the worker loop runs once: the
	 * dropped commit leaves the commit tree, and the pushed one joins it.
	 */
	@Test
	void forcePushIsRolledBack(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = createStorageLayer();
		List<String> triggers = new ArrayList<>();
		SchedulingData schedulingData = analyseAllCommits(temp, storageLayer, triggers);
		Set<String> expected = revisions(storageLayer);
		try (Git git = Git.open(new File(temp, "repo"))) {
			expected.remove("main@" + git.getRepository().resolve("HEAD").getName());
			git.reset().setMode(ResetType.HARD).setRef("HEAD~1").call();
			expected.add("main@" + git.commit().setAllowEmpty(true).setMessage("five").call().getName());
		}
		triggers.clear();
		runMinutes(schedulingData, storageLayer, triggers, 6, 8, 0);

		assertEquals(1, Collections.frequency(triggers, RollbackTrigger.class.getName() + " COMPLETED_SUCCESSFULLY"));
		assertEquals(expected, revisions(storageLayer));
	}

	/** Returns the revisions of the commit tree as "branch@commit". */
	private static Set<String> revisions(StorageLayer storageLayer) throws Exception {
		return loadTree(storageLayer).getAllNodes().stream().map(node -> node.getRevision().toString())
				.collect(Collectors.toSet());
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
	 * A worker loop (with its project discovery) that runs while the project creator stores a project, as soon as the
	 * project is in the project index, leaves the project its jobs: the worker loop then retrieves its commits.
	 */
	@Test
	void workerLoopDuringCreationLeavesProjectItsJobs(@TempDir File temp) throws Exception {
		StorageLayer storage = createStorageLayer();
		SchedulingData schedulingData = createSchedulingData(storage);
		List<String> triggers = new ArrayList<>();
		WorkerThread worker = createWorker(storage, schedulingData, triggers);
		StorageLayer creating = new StorageLayer(storage.getRawStorageSystemProvider(),
				storage.getStorageCacheProvider(), storage.getMessageBroker()) {
			@Override
			public SchemaAwareStorageSystem openProjectStorageSystem(String projectId) throws StorageException {
				try {
					ProjectIndex projects = openGlobalIndex(ProjectIndex.class);
					if (schedulingData.getProjectCount() == 0
							&& projects.getProjectWithoutAliasResolution(projectId) != null) {
						performWork(worker);
					}
				} catch (Exception e) {
					throw new StorageException(e);
				}
				return super.openProjectStorageSystem(projectId);
			}
		};
		File repository = new File(temp, "repo");
		GitBranchLabelerRunnableTest.createRepository(repository);
		HeldLicense.hold();
		try {
			createProjectThroughProjectCreator(creating, repository, EnumSet.of(ELanguage.JAVA));
			runMinutes(schedulingData, storage, triggers, 1, 1, 0);
		} finally {
			HeldLicense.release();
		}

		assertTrue(AnalysisOnFileSystemProjectTest.query(storage, PROJECT, "repository-summary", "")
				.get("commitsOverall").asInt() > 0, triggers.toString());
	}

	/** The time of the first commit of the chain test; each further commit follows a minute later. */
	static final long TIME = 1_600_000_000_000L;

	/** The files written (path and text; a null text deletes the file) by the five commits of the chain test. */
	private static final String[][] COMMITS = {
			{ "A.java", "class A {\n\tboolean f(int[] a, int[] b) {\n\t\treturn a.equals(b);\n\t}\n}\n" },
			{ "b.cpp", "void f() {\nstart:\n\tg();\n\tgoto start;\n}\n" },
			{ "A.java", "class A {\n\n\tboolean f(int[] a, int[] b) {\n\t\treturn a.equals(b);\n\t}\n}\n" },
			{ "b.cpp", null },
			{ "A.java", "class A {\n\tboolean f(int[] a, int[] b) {\n\t\treturn a == b;\n\t}\n}\n" } };

	/**
	 * Five commits (the last two pushed together, that push announced through the commit hook) are each retrieved and
	 * their contents updated by the worker loop; without a licence no file is included, so none is stored, and the
	 * periodic checks of the following minutes roll nothing back. Each commit's changed files, read by the connection
	 * and stored as the content updater stores included files, then give the findings of that commit's text, assessed
	 * as the findings schema sets their checks, and the project services answer values computed from the files.
	 */
	@Test
	void workerLoopAnalysesEachCommitOfThePushes(@TempDir File temp) throws Exception {
		File repository = new File(temp, "repo");
		StorageLayer storageLayer = createStorageLayer();
		List<String> triggers = new ArrayList<>();
		SchedulingData schedulingData = createSchedulingData(storageLayer);
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("main").call()) {
			for (int i = 0; i < 5; i++) {
				if (COMMITS[i][1] == null) {
					git.rm().addFilepattern(COMMITS[i][0]).call();
				} else {
					Files.writeString(new File(repository, COMMITS[i][0]).toPath(), COMMITS[i][1]);
					git.add().addFilepattern(".").call();
				}
				PersonIdent author = new PersonIdent("a", "a@example.org", new Date(TIME + i * 60_000L),
						TimeZone.getTimeZone("UTC"));
				git.commit().setAuthor(author).setCommitter(author).setMessage("c" + i).call();
				if (i == 0) {
					createProject(storageLayer, repository, true);
				}
				if (i < 3) {
					runMinutes(schedulingData, storageLayer, triggers, i + 1, i + 1, 0);
				}
			}
		}
		CommitHookService.extractAndScheduleAffectedTriggers("file://" + repository.getAbsolutePath(), storageLayer,
				null);
		runMinutes(schedulingData, storageLayer, triggers, 3, 3, 30);
		assertEquals(5, loadTree(storageLayer).getAllNodes().size());
		runMinutes(schedulingData, storageLayer, triggers, 4, 6, 0);
		assertEquals(5, Collections.frequency(triggers, "GitContentUpdater COMPLETED_SUCCESSFULLY"));
		assertEquals(List.of(), triggers.stream().filter(trigger -> !trigger.startsWith("Git")).toList());
		assertEquals(Set.of(ECommitTreeNodeState.EMPTY), loadTree(storageLayer).getAllNodes().stream()
				.map(CommitTreeNode::getState).collect(Collectors.toSet()));
		assertEquals(0, schedulingData.getOrCreateProjectSchedulingData(PROJECT).getJobQueueSize());

		GitRepositoryConnection connection = new GitRepositoryConnection("git", "main",
				new IncludeExcludeAntPatternSupport(), new IncludeExcludeAntPatternSupport(), "", "", true,
				new IncludeExcludeRegexSupport(), repository.toURI(), "", "", null, PROJECT,
				new GitRepositoryInfoIndex(new InMemoryStore()), false, 10, Optional.empty(), new NoOpLogger());
		DurableIdGenerator ids = storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class)
				.createDistributedDurableIdGenerator("t");
		List<String> findings = new ArrayList<>();
		for (CommitTreeNode node : loadTree(storageLayer).getAllNodes().stream()
				.sorted(Comparator.comparing(node -> node.getAdjustedCommitDescriptor().getTimestamp())).toList()) {
			CommitDescriptor commit = node.getAdjustedCommitDescriptor();
			TokenElementIndex content = storageLayer.openProjectStorageSystem(PROJECT).openProjectIndex(
					TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
					HistoryAccessOption.readHeadWriteTimestamp("main", commit.getTimestamp()));
			Map<String, ERepositoryChangeType> changes = new HashMap<>();
			if (node.getParents().isEmpty()) {
				connection.crawl(node.getRevision()).forEach(path -> changes.put(path, ERepositoryChangeType.ADD));
			} else {
				changes.putAll(connection.getChangeSet(node.getRevision(), node.getParents().get(0).getRevision())
						.getChanges());
			}
			List<String> deleted = new ArrayList<>();
			for (String path : changes.keySet()) {
				if (changes.get(path) == ERepositoryChangeType.DELETE) {
					content.removeValue(path);
					deleted.add(path);
				} else {
					content.setValue(path, TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.fromPath(path),
							new String(connection.getContent(List.of(path), node.getRevision()).get(0), UTF_8)));
				}
			}
			long delta = ids.getNextId();
			storageLayer.openGlobalIndex(DeltaIndex.class).putDeltas(PairList.from(delta,
					KeyDelta.fromStrings(changes.keySet().stream().filter(path -> !deleted.contains(path)).toList(),
							deleted)));
			schedulingData.getOrCreateProjectSchedulingData(PROJECT).runWithSchedulingHelper(
					helper -> helper.scheduleJobWithInputDelta(new JobDescriptor(PROJECT, ETriggerType.BLOCK,
							"CheckProcessor", commit, true, "test"), new Pair<>(TokenElementIndex.INDEX_NAME, delta)));
			runUntilIdle(schedulingData, storageLayer, triggers);
			long index = (commit.getTimestamp() - TIME) / 60_000;
			for (JsonNode finding : AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "findings/", "",
					"recursive", "true")) {
				findings.add(index + " " + finding.at("/location/uniformPath").asText() + ":"
						+ finding.at("/location/rawStartLine").asInt() + " " + finding.get("assessment").asText() + " "
						+ finding.get("groupName").asText() + " " + (finding.get("analysisTimestamp").asLong() - TIME));
			}
			findings.add(index + " " + AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "metrics", "")
					.get("values"));
		}
		connection.close();

		assertEquals(List.of("0 A.java:3 YELLOW Calling equals()/toString() on array 0", "0 [1.0,6.0,1.0]",
				"1 A.java:3 YELLOW Calling equals()/toString() on array 0",
				"1 b.cpp:4 RED Allow only forward jumps 60000", "1 [2.0,12.0,2.0]",
				"2 A.java:4 YELLOW Calling equals()/toString() on array 120000",
				"2 b.cpp:4 RED Allow only forward jumps 60000", "2 [2.0,13.0,2.0]",
				"3 A.java:4 YELLOW Calling equals()/toString() on array 120000", "3 [1.0,7.0,1.0]", "4 [1.0,6.0,0.0]"),
				findings);
		assertEquals("[\"Files\", \"Lines of Code\", \"Findings\"], [1.0,6.0,0.0], {\"A.java\":[1.0,6.0,0.0]}, A.java",
				AnalysisOnFileSystemProjectTest.metrics(storageLayer, PROJECT));
		assertEquals(COMMITS[4][1], AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "content", "A.java")
				.get("text").asText());
		JsonNode churn = AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "finding-churn-list/",
				"main:" + (TIME + 180_000));
		assertEquals("[] Allow only forward jumps",
				churn.get("addedFindings") + " " + churn.at("/removedFindings/0/groupName").asText());
	}

	/**
	 * Creates the Git project on the test repository and runs the worker loop, with the periodic checks of a full
	 * minute after each idle loop, until the change retriever has scheduled every commit.
	 */
	static SchedulingData analyseAllCommits(File temp, StorageLayer storageLayer, List<String> triggers)
			throws Exception {
		File repository = new File(temp, "repo");
		GitBranchLabelerRunnableTest.createRepository(repository);
		createProject(storageLayer, repository, true);
		SchedulingData schedulingData = createSchedulingData(storageLayer);
		runMinutes(schedulingData, storageLayer, triggers, 1, 5, 0);
		return schedulingData;
	}

	/**
	 * Runs the worker loop until idle, then the periodic checks at the given second of each minute from the first to
	 * the last, each followed by the worker loop until idle.
	 */
	static void runMinutes(SchedulingData schedulingData, StorageLayer storageLayer, List<String> triggers,
			int first, int last, int second) throws Exception {
		runUntilIdle(schedulingData, storageLayer, triggers);
		for (int minute = first; minute <= last; minute++) {
			long seconds = 60L * minute + second;
			schedulingData.getOrCreateProjectSchedulingData(PROJECT).runWithPeriodicJobSupport(support -> {
				try {
					support.schedulePeriodicJobs(seconds, false);
				} catch (StorageException e) {
					throw new AssertionError(e);
				}
			});
			runUntilIdle(schedulingData, storageLayer, triggers);
		}
	}

	/** Runs the worker's job loop until it finds no more work (at most 50 times). */
	static void runUntilIdle(SchedulingData schedulingData, StorageLayer storageLayer, List<String> triggers)
			throws Exception {
		WorkerThread worker = createWorker(storageLayer, schedulingData, triggers);
		for (int i = 0; i < 50 && (boolean) performWork(worker); i++) {
			// loop until idle
		}
	}

	/** Creates the scheduling data of the worker cluster. */
	static SchedulingData createSchedulingData(StorageLayer storageLayer) throws Exception {
		return new SchedulingData(storageLayer, new SpecificationLoader(), storageLayer
				.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"), 1);
	}

	/** Creates a worker thread that records the trigger and result of each job it executes. */
	static WorkerThread createWorker(StorageLayer storageLayer, SchedulingData schedulingData,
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
	static Object performWork(WorkerThread worker) throws Exception {
		Method performWork = WorkerThread.class.getDeclaredMethod("performWork");
		performWork.setAccessible(true);
		return performWork.invoke(worker);
	}

	/** Loads the commit tree of the project's repository. */
	static CommitTree loadTree(StorageLayer storageLayer) throws Exception {
		return storageLayer.openProjectStorageSystem(PROJECT).openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository("git"), null).loadTree();
	}

	/** Creates a storage layer in memory with the global schema. */
	static StorageLayer createStorageLayer() throws Exception {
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
	 * accounts service by an administrator (if analysed, with the default checks and the findings tracker, metric
	 * directory updater and persister of external results that the project creator gives every project), and the
	 * connector's default branch and configuration data, as the project creator does.
	 */
	static GitRepositoryConnectorDescriptor createProject(StorageLayer storageLayer, File repository,
			boolean analysed) throws Exception {
		return createProject(storageLayer, repository, analysed, "");
	}

	/**
	 * Creates the project as {@link #createProject(StorageLayer, File, boolean)} does; a report mapping given is the
	 * connector's, and the project's profile then switches on the external reports.
	 */
	static GitRepositoryConnectorDescriptor createProject(StorageLayer storageLayer, File repository,
			boolean analysed, String reportMapping) throws Exception {
		createAccount(storageLayer, repository);

		GitRepositoryConnectorDescriptor connector = new GitRepositoryConnectorDescriptor();
		connector.setProjectId(PROJECT);
		for (Map.Entry<String, String> option : connectorOptions(reportMapping).entrySet()) {
			connector.getOptionByName(option.getKey()).setValue(option.getValue());
		}
		connector.init(new ConfigurationInitializationContext(storageLayer.openGlobalStorageSystem(),
				storageLayer.openGlobalIndex(ExternalCredentialsIndex.class)));
		ProjectCreationProxy proxy = new ProjectCreationProxy(PROJECT, EnumSet.of(ELanguage.JAVA));
		connector.configureProject(proxy);
		if (!reportMapping.isEmpty()) {
			new AnalysisReportConfiguration().configureProject(proxy);
		}
		if (analysed) {
			new CheckConfiguration().configureProject(proxy);
			proxy.createTrigger(new TriggerBuilder(FindingsTracker.class, ETriggerConcurrency.PARALLEL));
			proxy.createTrigger(new TriggerBuilder(MetricDirectoryUpdater.class, ETriggerConcurrency.PARALLEL));
			proxy.createTrigger(
					new TriggerBuilder(ExternalAnalysisResultsPersister.class, ETriggerConcurrency.PARALLEL));
		}
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);
		connector.storeConfigurationData(storageLayer.openProjectStorageSystem(PROJECT));
		storageLayer.openProjectStorageSystem(PROJECT).openProjectIndex(CommitDescriptorIndex.class, null)
				.setDefaultBranchName("main");
		return connector;
	}

	/** Creates the account "local-git" of the repository through the accounts service, as an administrator. */
	static void createAccount(StorageLayer storageLayer, File repository) throws Exception {
		UserGroup admins = new UserGroup("admins");
		storageLayer.openGlobalIndex(UserGroupIndex.class).setGroup(admins);
		PermissionUtils.assignAdminPermissions(admins, storageLayer.openGlobalIndex(PermissionIndex.class));
		User admin = AnalysisOnFileSystemProjectTest.ADMIN;
		admin.addGroupIds(Set.of("admins"));
		ServiceRegistry.getInstance().findAndRegisterServices();
		ISolmeRioService accounts = ServiceRegistry.getInstance()
				.getService(ESolmeRioServiceScope.GLOBAL, "external-credentials").getDeclaredConstructor()
				.newInstance();
		accounts.init(
				new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
						.constructServiceInfo(null, admin, new ServiceProfilingFactory().provide(),
								new RecordingLogger(), false));
		accounts.process(new HttpQuery(EHttpMethod.PUT, "local-git", Map.of(), Map.of(), Map.of(),
				"{\"credentialsName\": \"local-git\", \"uri\": \"file://" + repository.getAbsolutePath() + "\"}",
				new PairList<>()));
	}

	/** Returns the options of the Git connector on the account "local-git" with the report mapping, by name. */
	private static Map<String, String> connectorOptions(String reportMapping) {
		return Map.of("Repository identifier", "git", "Default branch name", "main", "Branch Name", "main",
				"Enable branch analysis", "true", "Account", "local-git", "Analysis report mapping", reportMapping);
	}

	/**
	 * Creates the project through the project creator, as the project creation service does, with the Git connector
	 * on the repository of the account "local-git" (see
	 * {@link #createProject(StorageLayer, File, boolean)}) and a profile of the languages switching on the analyses (by
	 * group name).
	 */
	static void createProjectThroughProjectCreator(StorageLayer storageLayer, File repository,
			Set<ELanguage> languages, String... analyses) throws Exception {
		createProjectThroughProjectCreator(storageLayer, repository, "",
				ProcessorTriggersTest.profile(languages, Set.of(), analyses));
	}

	/**
	 * Creates the project as {@link #createProjectThroughProjectCreator(StorageLayer, File, Set, String...)} does, with
	 * the connector's report mapping, the profile and the connector's excluded file names (Ant patterns).
	 */
	static void createProjectThroughProjectCreator(StorageLayer storageLayer, File repository, String reportMapping,
			AnalysisProfile profile, String... excluded) throws Exception {
		createAccount(storageLayer, repository);
		storageLayer.openGlobalIndex(AnalysisProfileIndex.class).setValue("profile", profile);
		ProjectConfiguration configuration = new ProjectConfiguration(PROJECT, PROJECT, "profile");
		ConnectorConfiguration connector = new ConnectorConfiguration("Git", "git");
		connectorOptions(reportMapping).forEach(connector::setOptionValue);
		connector.setOptionValue("Excluded file names", String.join(",", excluded));
		configuration.addConnector(connector);
		new ProjectCreator(storageLayer, new SpecificationLoader(), Optional.empty(),
				EInitializationReason.PROJECT_CREATION).createProject(configuration, true, false);
	}
}
