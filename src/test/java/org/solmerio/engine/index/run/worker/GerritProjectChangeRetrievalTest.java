/*
 * Builds an in-memory storage layer, stores an account whose address is the temporary folder, and
 * configures a Gerrit connector by option name so that its project "repo" resolves to the
 * repository created below that folder. The project is created from the connector's settings. One
 * WorkerJobExecutor then runs the change retriever, the content updater and the empty-commit
 * uploader in that order, all sharing the one storage layer. The commit tree and branch pointers
 * those jobs store are checked. Last, main is rewritten to an unrelated root commit, the retriever
 * runs again, and its worker log must carry a rollback warning.
 */
package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.labeling.GitBranchLabelerRunnableTest;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.trigger.ETriggerType;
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
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;

/**
 * Configures a project with the Gerrit connector on a local repository, as a project below the address of the
 * account, and runs the Gerrit change retriever job as the worker runs it.
 */
class GerritProjectChangeRetrievalTest {

	/**
	 * The change retriever job reads the commits of the project's repository into its commit tree and stores the
	 * branch pointers of the repository in the project; the content updater job then reads the files, and the job of
	 * the voting connector's empty-commit uploader runs. A commit removed by a force push is reported in the job's
	 * log.
	 */
	@Test
	void changeRetrieverJobReadsProjectRepository(@TempDir File temp) throws Exception {
		// The returned map names commits by key; only one, two and four are expected on main
		// below, since the connector is set to the single branch "main".
		Map<String, String> commits = GitBranchLabelerRunnableTest.createRepository(new File(temp, "repo"));
		// Registered before createCacheProvider is called, so the cache provider built from the
		// registry can include the alias cache.
		StorageCacheRegistry.registerGlobalCacheFactory(ProjectIndex.AliasCache::new);
		LocalMessageBroker broker = new LocalMessageBroker();
		StorageLayer storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());

		// The storage key is set before the credentials index is opened and written, because the
		// account is kept in encrypted storage.
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		ExternalCredentialsIndex accounts = storageLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		// With the project name "repo" set below, the connector reaches the repository as a
		// project below this account address, i.e. temp/repo.
		accounts.setExternalCredentials(new ExternalCredentials("local", temp.toURI().toString()));
		GerritRepositoryConnectorDescriptor connector = new GerritRepositoryConnectorDescriptor();
		// Options are looked up by their display names, which must match the connector's option
		// names exactly.
		connector.getOptionByName("Repository identifier").setValue("gerrit");
		connector.getOptionByName("Default branch name").setValue("main");
		connector.getOptionByName("Branch Name").setValue("main");
		connector.getOptionByName("Project Name").setValue("repo");
		connector.getOptionByName("Account").setValue("local");
		connector.getOptionByName("Enable Voting").setValue("true");
		// The accounts index is passed in so that the "Account" option can be resolved to the
		// credentials stored above.
		connector.init(new ConfigurationInitializationContext(storageLayer.openGlobalStorageSystem(), accounts));
		ProjectCreationProxy proxy = new ProjectCreationProxy("p", EnumSet.of(ELanguage.JAVA));
		connector.configureProject(proxy);
		// Consistency is checked against the specifications before the project is written to
		// storage.
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);

		// The executor is handed this lock; the no-shutdown region is left at the end of the test.
		ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
		WorkerJobExecutor executor = new WorkerJobExecutor("w", new InstanceConfiguration(), storageLayer,
				storageLayer.openGlobalIndex(DeltaIndex.class), new SpecificationLoader(), new LocalLockProvider(),
				new File(temp, "tmp"), lock,
				storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"));
		// The trigger name in the descriptor selects the job; each ScheduledJob in this test gets
		// its own id, 1 to 4.
		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, executor.executeJob(new ScheduledJob(1,
				new JobDescriptor("p", ETriggerType.BLOCK, "GerritChangeRetriever", null, true, "test"))).getResult());
		// Revisions print as "branch@sha", and comparing sets ignores the order in which the nodes
		// are stored.
		assertEquals(Set.of("main@" + commits.get("one"), "main@" + commits.get("two"), "main@" + commits.get("four")),
				storageLayer.openProjectStorageSystem("p")
						.openProjectIndex(CommitTreeIndex.class, connector.getCommitTreeName(), null).loadTree()
						.getAllNodes().stream().map(node -> node.getRevision().toString()).collect(Collectors.toSet()));
		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, executor.executeJob(new ScheduledJob(2,
				new JobDescriptor("p", ETriggerType.BLOCK, "GerritContentUpdater", null, true, "test"))).getResult());
		// the voting connector's empty-commit uploader gets its settings and the project's name
		assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, executor.executeJob(new ScheduledJob(3,
				new JobDescriptor("p", ETriggerType.BLOCK, "GerritEmptyCommitResultUploadTrigger", null, true, "test")))
				.getResult());
		// Reads the branch pointer store at the head of history branch "d" of the project's
		// branching layer.
		GitBranchPointerIndex branchPointers = new GitBranchPointerIndex(storageLayer.openProjectStorageSystem("p")
				.openBranchingLayer(GitBranchPointerIndex.INDEX_NAME, GitBranchPointerIndex.class)
				.openStore(HistoryAccessOption.readHead("d")));
		// Only main is tracked, and it points at the newest commit, four.
		assertEquals(Map.of("main", commits.get("four")), branchPointers.getAllEntries().toMap());

		// An orphan branch gets a parentless commit, and main is then force-created at it, so main
		// no longer contains its earlier commits, as after a force push.
		try (Git git = Git.open(new File(temp, "repo"))) {
			git.checkout().setOrphan(true).setName("other").call();
			git.commit().setMessage("new root").call();
			git.branchCreate().setName("main").setForce(true).call();
		}
		// The result is not asserted here; only the warning in the worker log is checked.
		executor.executeJob(new ScheduledJob(4,
				new JobDescriptor("p", ETriggerType.BLOCK, "GerritChangeRetriever", null, true, "test")));
		ProjectWorkerLogIndex log = storageLayer.openProjectStorageSystem("p")
				.openProjectIndex(ProjectWorkerLogIndex.class, null);
		// Takes the first entry returned for the full time range and searches its detailed log for
		// a WARN event starting with "Performing rollback".
		assertTrue(log.getDetailedLog(log.getEntries(0, Long.MAX_VALUE, true).get(0).getTimestamp())
				.getLoggingEvents().stream().anyMatch(event -> event.getLevel() == ELogLevel.WARN
						&& event.getMessage().startsWith("Performing rollback")));
		lock.exitNoShutdownRegion();
	}
}
