/*
 * Starts a local HTTP server that answers the GitLab API paths with fixed JSON and configures a
 * GitLab connector against it. The project created from the connector's settings has its merge
 * request synchronizer job run once through a WorkerJobExecutor. The merge requests stored in the
 * project are then looked up by head sha, and the server is stopped in the finally block even if
 * an assertion fails.
 */
package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestTriggersTest;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnectorDescriptor;
import com.sun.net.httpserver.HttpServer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.shutdown.ShutdownLock;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;

/** Configures a project with the GitLab connector and runs its merge request synchronizer job as the worker runs it. */
class GitLabProjectMergeRequestSynchronizationTest {

	/**
	 * A project configured with the GitLab connector (against a local server, where it installs the web hook) gets the
	 * merge request synchronizer job, which stores the open merge requests of the repository with their head and
	 * target branch, but not those from forks or without head.
	 */
	@Test
	void gitLabSynchronizerJobStoresOpenMergeRequestsOfTheRepository(@TempDir File temp) throws Exception {
		// The handler's argument begins with the HTTP method, as the GET check below relies on,
		// and ends with the request path.
		HttpServer server = PullRequestTriggersTest.serve(path -> {
			if (path.endsWith("/merge_requests")) {
				// Three merge requests: iid 1 with sha a1 from the repository itself, iid 2 with
				// sha a2 from another source project, 9, and iid 3 without a sha.
				return "[{\"iid\":1,\"sha\":\"a1\",\"target_branch\":\"main\"},{\"iid\":2,\"sha\":\"a2\","
						+ "\"target_branch\":\"main\",\"source_project_id\":9},{\"iid\":3,\"target_branch\":\"main\"}]";
			}
			if (path.endsWith("/hooks")) {
				// A GET on hooks answers an empty list, so no hook exists yet; any other method,
				// such as installing one, gets an empty object.
				return path.startsWith("GET") ? "[]" : "{}";
			}
			// Every other path, such as the project lookup, gets the repository's clone URL.
			return "{\"http_url_to_repo\":\"http://localhost/repo.git\"}";
		});
		try {
			EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
			StorageLayer storageLayer = PullRequestTriggersTest.createStorageWithProject();
			// The port is read from the server's bound address, so the connector and the account
			// both point at this server.
			String url = "http://localhost:" + server.getAddress().getPort();
			GitLabRepositoryConnectorDescriptor connector = new GitLabRepositoryConnectorDescriptor();
			connector.getOptionByName("Repository identifier").setValue("gitlab");
			connector.getOptionByName("Repository name").setValue("group/repo");
			connector.getOptionByName("Account").setValue("account");
			// During init the lookup answers credentials with the server URL and token for any
			// account name; the same account is also stored in the index for the job run later.
			connector.init(new ConfigurationInitializationContext(storageLayer.openGlobalStorageSystem(),
					name -> new ExternalCredentials(name, url, null, "token", null)));
			storageLayer.openGlobalIndex(ExternalCredentialsIndex.class)
					.setExternalCredentials(new ExternalCredentials("account", url, null, "token", null));
			ProjectCreationProxy proxy = new ProjectCreationProxy("p", EnumSet.of(ELanguage.JAVA));
			connector.configureProject(proxy);
			proxy.checkConsistency(new SpecificationLoader(), storageLayer.openGlobalStorageSystem());
			proxy.createProject(storageLayer, true);

			JobDescriptor job = new JobDescriptor("p", ETriggerType.BLOCK, "GitLabMergeRequestSynchronizer", null, true,
					"test");
			// The lock is left right after the job, before the results are read.
			ShutdownLock lock = ShutdownManager.getInstance().obtainShutdownLock();
			assertEquals(JobExecutionResult.EJobResult.COMPLETED_SUCCESSFULLY, new WorkerJobExecutor("w",
					new InstanceConfiguration(), storageLayer, storageLayer.openGlobalIndex(DeltaIndex.class),
					new SpecificationLoader(), new LocalLockProvider(), new File(temp, "tmp"),
					lock, storageLayer
							.openGlobalIndex(GlobalAnalysisProgressIndex.class).createDistributedDurableIdGenerator("t"))
					.executeJob(new ScheduledJob(1, job)).getResult());
			lock.exitNoShutdownRegion();
			MergeRequestIndex mergeRequests = storageLayer.openProjectStorageSystem("p")
					.openProjectIndex(MergeRequestIndex.class, null);
			// Head a1 resolves to merge request iid 1.
			assertEquals(1, mergeRequests.getMergeRequestInfo("a1").get().getId());
			// The forked merge request a2 is not stored; iid 3 has no sha, so it cannot be looked
			// up by one.
			assertFalse(mergeRequests.getMergeRequestInfo("a2").isPresent());
		} finally {
			// A zero delay stops the server at once so its port is freed.
			server.stop(0);
		}
	}
}
