/*
 * Checks that projects get the triggers their creation sets up and that the worker runs them.
 * createProjectThroughProjectCreator gives every test project "p" on an in-memory storage layer
 * with a Java profile. The first test also builds project "q" through a creation proxy configured
 * by three connectors, then runs the SVN change retriever through WorkerBlockExecutor against a
 * local repository. The second test seeds a committed upload session and calls upload services as
 * an administrator, then repeatedly invokes WorkerThread's private performWork, recording each
 * finished trigger and its result until the expected jobs appear. Services must be registered and
 * the administrators' group given permissions before callService is used.
 */
package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.input.DeleteExternalAnalysisPartitionTrigger;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.IntegrateImportedAnalysisResultsTrigger;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.collections.PairList;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.requirements_tracing.triggers.polarion.PolarionSpecItemConnectorDescriptor;
import com.melnevo.index.requirements_tracing.triggers.rtc.RtcSpecItemConnectorDescriptor;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext.EInitializationReason;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.svn.SvnChangeRetriever;
import org.solmerio.engine.index.repository.svn.SvnRepositoryConnectorDescriptor;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Tests the triggers that the project creator gives a project: the retriever of uploaded external analysis results
 * for every project, and the triggers of the SVN, RTC and Polarion connectors.
 */
class ProjectCreatorTriggersTest {

	/** The user calling the upload services, an administrator. */
	private static final User ADMIN = new User("admin", "Ad", "Min", "admin@example.org", null);

	/** Creates an SVN repository in the directory whose first revision adds the folder "src", and returns its URL. */
	private static String createSvnRepository(File directory) throws Exception {
		SVNURL url = SVNRepositoryFactory.createLocalRepository(directory, true, false);
		ISVNEditor editor = SVNRepositoryFactory.create(url).getCommitEditor("Add sources", null);
		// The editor's calls must nest: the root is opened, "src" is added, then one closeDir
		// closes "src" and a second closes the root before closeEdit commits the change.
		editor.openRoot(-1);
		editor.addDir("src", null, -1);
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();
		// The URL is later stored as the account's credentials, so the connector's account
		// resolves to this repository.
		return url.toString();
	}

	/**
	 * Every project created gets the trigger that the integration of uploads starts by name; a project configured by
	 * the SVN, RTC and Polarion connectors gets their triggers, and the SVN change retriever, run as the worker runs
	 * it, reads the repository's revision.
	 */
	@Test
	void projectsGetTriggersOfUploadsAndConnectors(@TempDir Path temp) throws Exception {
		// Project "p" is created without connectors, so the upload retriever's trigger comes from
		// project creation alone.
		StorageLayer storageLayer = createProjectThroughProjectCreator();
		// The trigger index is keyed by the retriever's simple name, while its value must contain
		// the fully qualified class name.
		String uploads = ExternalAnalysisResultsChangeRetriever.class.getSimpleName();
		assertTrue(storageLayer.openProjectStorageSystem("p").openProjectIndex(TriggerIndex.class, null)
				.getValue(uploads).contains(ExternalAnalysisResultsChangeRetriever.class.getName()));

		ProjectCreationProxy proxy = new ProjectCreationProxy("q", EnumSet.of(ELanguage.JAVA));
		for (ConnectorDescriptorBase connector : List.of(new SvnRepositoryConnectorDescriptor(),
				new RtcSpecItemConnectorDescriptor(), new PolarionSpecItemConnectorDescriptor())) {
			// All three connectors name the account "acc"; its credentials are stored only after
			// the project exists, just before the retriever runs.
			connector.getOptionByName("Account").setValue("acc");
			// Only the SVN connector gets an identifier, "svn", which also names the commit tree
			// index read at the end.
			if (connector instanceof SvnRepositoryConnectorDescriptor) {
				connector.getOptionByName(ConnectorConfiguration.IDENTIFIER_OPTION).setValue("svn");
			}
			connector.configureProject(proxy);
		}
		// The consistency check runs on the proxy before the project is created from it.
		proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
		proxy.createProject(storageLayer, false);
		SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem("q");
		TriggerIndex triggers = project.openProjectIndex(TriggerIndex.class, null);
		// The list comparison depends on order, so a new trigger from these connectors or a
		// different ordering from the index fails it.
		assertEquals(List.of("CodeOwnershipSynchronizer", "PolarionSynchronizer", "RtcSpecItemSynchronizer",
				"SvnChangeRetriever", "SvnContentUpdater"), triggers.getAllEntries().extractFirstList());

		storageLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(
				new ExternalCredentials("acc", createSvnRepository(temp.resolve("svn").toFile())));
		String retriever = SvnChangeRetriever.class.getSimpleName();
		// The job has no commit descriptor; the executor gets the trigger's stored value, the
		// temporary directory and the project storage.
		WorkerBlockExecutor executor = new WorkerBlockExecutor(
				new ScheduledJob(1, new JobDescriptor("q", ETriggerType.BLOCK, retriever, null, false, "test")),
				triggers.getValue(retriever), temp.toFile(), null, project);
		executor.execute(new SpecificationLoader(), project, storageLayer.openGlobalStorageSystem());
		// The retriever stored a commit tree for repository "svn"; the test expects exactly one
		// node in it.
		assertEquals(1, project.openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository("svn"), null).loadTree().getAllNodes().size());
	}

	/**
	 * The worker's job loop (as it runs after the licence wait) runs the jobs that the upload services schedule: a
	 * committed upload session is integrated and its periodic retriever, started by name, queues the upload's commit;
	 * the element review and pre-commit upload services start their retrievers by name, which add the uploads' commits.
	 */
	@Test
	void workerLoopRunsUploadRetrieversStartedByName(@TempDir Path temp) throws Exception {
		StorageLayer storageLayer = createProjectThroughProjectCreator();
		SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem("p");
		// The pre-commit call below targets "default:5", so this commit is registered first.
		CommitDescriptor parent = new CommitDescriptor("default", 5);
		project.openProjectIndex(CommitDescriptorIndex.class, null).addCommit(new ParentedCommitDescriptor(parent,
				List.of()));

		// the upload session as the external upload services commit it
		ExternalAnalysisImportSessionIndex sessions = project.openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		// The session is for commit default:10; the deletion at the end removes the uploads of
		// partition "unit".
		ExternalAnalysisSessionInfo session = sessions.createSessionInfoForCommit(new CommitDescriptor("default", 10),
				null, "admin", "m", "unit", false);
		// The session gets empty import infos and is committed, stored and marked as scheduled
		// before the integration job is queued for its commit.
		sessions.insertImportInfos(session, new ExternalAnalysisImportInfos());
		session.setCommitted();
		sessions.setSessionInfo(session.getSessionId(), session);
		sessions.markSessionAsScheduled(session);
		// The integration job is scheduled by trigger class rather than by a name in the trigger
		// index.
		SchedulerCommunicator.scheduleExternalJob(storageLayer, new JobDescriptor("p",
				IntegrateImportedAnalysisResultsTrigger.class, session.getCommit(), "test"));

		// The registry must be filled before callService looks a service up, and the
		// administrators need permissions for the upload services to accept the calls.
		ServiceRegistry.getInstance().findAndRegisterServices();
		UserGroup admins = new UserGroup("Administrators");
		ADMIN.addGroup(admins);
		storageLayer.openGlobalIndex(UserGroupIndex.class).setGroup(admins);
		PermissionUtils.assignAdminPermissions(admins, storageLayer.openGlobalIndex(PermissionIndex.class));
		// Element review upload of A.java with status ACCEPTED, which should start the element
		// review retriever.
		callService(storageLayer, "element-review-upload", EHttpMethod.POST, "A.java", "{\"reviewStatus\":\"ACCEPTED\"}");
		// Pre-commit upload of A.java's content on commit default:5 with no deleted paths.
		callService(storageLayer, "pre-commit", EHttpMethod.PUT, "default:5",
				"{\"uniformPathToContentMap\":{\"A.java\":\"class A {}\"},\"deletedUniformPaths\":[]}");

		SpecificationLoader loader = new SpecificationLoader();
		// One id generator is shared by the scheduling data and the worker thread.
		DurableIdGenerator ids = storageLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class)
				.createDistributedDurableIdGenerator("t");
		List<String> triggers = new ArrayList<>();
		// The subclass records "trigger result" after each job, and the final argument is an empty
		// callback.
		WorkerThread worker = new WorkerThread("w", new WorkerClusterStatus("p"), new InstanceConfiguration(),
				storageLayer, loader, new LocalLockProvider(), new SchedulingData(storageLayer, loader, ids, 1), ids,
				() -> {
				}) {
			@Override
			protected JobExecutionResult executeJob(ScheduledJob job) throws StorageException {
				JobExecutionResult result = super.executeJob(job);
				// Entries are added only after super.executeJob returns, so the list holds
				// finished jobs in completion order.
				triggers.add(job.getTriggerName() + " " + result.getResult());
				return result;
			}
		};
		// performWork is private; invoking it by reflection runs one pass of the job loop on the
		// test thread without starting the worker thread.
		Method performWork = WorkerThread.class.getDeclaredMethod("performWork");
		performWork.setAccessible(true);
		// the scheduler ticks once a second: the retriever started by the integration job runs on a later tick
		String integration = IntegrateImportedAnalysisResultsTrigger.class.getName() + " COMPLETED_SUCCESSFULLY";
		String retriever = "ExternalAnalysisResultsChangeRetriever COMPLETED_SUCCESSFULLY";
		// The loop waits for a retriever run after the integration, up to 100 passes; e.g.
		// [retriever, integration] keeps looping because lastIndexOf is 0 and indexOf is 1, while
		// [retriever, integration, retriever] stops at 2 > 1.
		for (int i = 0; i < 100 && !(triggers.contains(integration)
				&& triggers.lastIndexOf(retriever) > triggers.indexOf(integration)); i++) {
			performWork.invoke(worker);
			// Each pause is 50 ms, so repeated passes span several of the scheduler's ticks.
			Thread.sleep(50);
		}
		// containsAll ignores order and repeats; on failure the message shows every recorded
		// trigger.
		assertTrue(triggers.containsAll(Set.of(integration, retriever, "ElementReviewChangeRetriever COMPLETED_SUCCESSFULLY",
				"PreCommitUploadChangeRetriever COMPLETED_SUCCESSFULLY")), triggers.toString());
		// The processing steps of the session's commit must be exactly STORED followed by QUEUED.
		assertEquals(List.of(EExternalAnalysisProcessingStatus.STORED, EExternalAnalysisProcessingStatus.QUEUED),
				project.openProjectIndex(ExternalAnalysisStatusIndex.class, null).getStatus(session.getCommit())
						.getProcessingSteps().stream().map(ExternalAnalysisProcessingStepInfo::getStatus)
						.collect(Collectors.toList()));
		// the retriever adds the pre-commit upload's commit after the rollback of its branch that the service schedules
		for (String tree : List.of(ExternalAnalysisResultsChangeRetriever.COMMIT_TREE_INDEX_NAME,
				"element-review-commit-tree")) {
			// Each commit tree holds exactly one node; the tree's name is the failure message.
			assertEquals(1, project.openProjectIndex(CommitTreeIndex.class, tree, null).loadTree().getAllNodes()
					.size(), tree);
		}

		// the upload service deletes the partition's uploads through the worker
		callService(storageLayer, "external-report", EHttpMethod.DELETE, "", null, "partition", "unit");
		// The deletion is scheduled by class name, so the record carries the class's full name.
		String deletion = DeleteExternalAnalysisPartitionTrigger.class.getName() + " COMPLETED_SUCCESSFULLY";
		// The loop polls again, up to 100 passes, until the deletion job has completed.
		for (int i = 0; i < 100 && !triggers.contains(deletion); i++) {
			performWork.invoke(worker);
			Thread.sleep(50);
		}
		// After the deletion no commit infos remain in the store of external analysis results.
		assertEquals(List.of(), ExternalUploadIndexBase.loadCommitInfos(project.openStoreChecked(
				ExternalAnalysisResultIndex.INDEX_NAME, ExternalAnalysisResultIndex.class, project, true, null)));
	}

	/** Calls the project service of the id in project "p" as the administrator. */
	private static void callService(StorageLayer storageLayer, String id, EHttpMethod method, String target,
			String content, String... parameter) throws Exception {
		// Each call creates a new service instance and initialises it for project "p" as the
		// administrator.
		ISolmeRioService service = ServiceRegistry.getInstance().getService(ESolmeRioServiceScope.PROJECT, id)
				.getDeclaredConstructor().newInstance();
		service.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(), null)
				.constructServiceInfo("p", ADMIN, new ServiceProfilingFactory().provide(), new RecordingLogger(),
						false));
		// Only the first two strings are used, as one parameter name and value; e.g. ("partition",
		// "unit") gives {partition: [unit]}, and no strings give an empty map.
		Map<String, String[]> parameters = parameter.length == 0 ? Map.of()
				: Map.of(parameter[0], new String[] { parameter[1] });
		// The response is discarded; the tests check the services' effects through indexes and the
		// worker's jobs.
		service.process(new HttpQuery(method, target, parameters, Map.of(), Map.of(), content, new PairList<>()));
	}

	/**
	 * Creates a storage layer in memory with the global schema and a Java profile, and project "p" on it through the
	 * project creator.
	 */
	private static StorageLayer createProjectThroughProjectCreator() throws Exception {
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		// The profile "profile" enables Java and no tools, so the project gets no tool triggers
		// from it.
		storageLayer.openGlobalIndex(AnalysisProfileIndex.class).setValue("profile",
				new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), CollectionUtils.emptySet()));
		new ProjectCreator(storageLayer, new SpecificationLoader(), Optional.empty(),
				EInitializationReason.PROJECT_CREATION).createProject(new ProjectConfiguration("P", "p", "profile"),
						false, false);
		return storageLayer;
	}
}
