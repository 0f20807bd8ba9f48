package com.melnevo.index.repository.git.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.external.input.InMemoryProjectStorage;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudPullRequestAnnotationTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestAnnotationTrigger;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestUpdateTrigger;
import com.melnevo.index.repository.git.github.GitHubPullRequestAnnotationTrigger;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestAnnotationTrigger;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the triggers that annotate the pull requests of the code collaboration platforms. */
public class PullRequestTriggersTest {

	/** Creates storage in memory with project "p". */
	public static StorageLayer createStorageWithProject() throws Exception {
		return InMemoryProjectStorage.createWithProject(new IndexSchema());
	}

	/** Creates the trigger by name, as the scheduler does, and runs it for project "p". */
	private static void runTrigger(StorageLayer storageLayer, Class<?> triggerClass, CommitDescriptor commit,
			String parameter) throws Exception {
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(triggerClass.getName());
		trigger.init(new JobDescriptor("p", trigger.getClass(), commit, parameter, "test"), storageLayer,
				new NoOpLogger(), null, null, null, null, null);
		trigger.execute();
	}

	/**
	 * Starts a local HTTP server that answers each request with the JSON the function gives for its method and path
	 * (e.g. "GET /api"), a POST with "201 Created".
	 */
	public static HttpServer serve(Function<String, String> answers) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String method = exchange.getRequestMethod();
			byte[] body = answers.apply(method + " " + exchange.getRequestURI().getPath())
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders("POST".equals(method) ? 201 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * Each annotation trigger, created by name as the scheduler creates it, records a skipped vote for a commit whose
	 * revision belongs to no pull request.
	 */
	@Test
	void annotationTriggersSkipCommitsOutsidePullRequests() throws Exception {
		StorageLayer storageLayer = createStorageWithProject();
		CommitDescriptor commit = new CommitDescriptor("main", 1000);
		storageLayer.openProjectStorageSystem("p").openProjectIndex(CommitDescriptorIndex.class, null)
				.addCommit(new ParentedCommitDescriptor(commit, List.of()));
		storageLayer.openProjectStorageSystem("p").openProjectIndex(RepositoryLogIndex.class, null)
				.setEntry(new RepositoryLogEntry("abc", commit, "message", "author", 1, 0, 0, "repository"));

		for (Class<?> triggerClass : List.of(GitLabMergeRequestAnnotationTrigger.class,
				GitHubPullRequestAnnotationTrigger.class, BitbucketServerPullRequestAnnotationTrigger.class,
				BitbucketCloudPullRequestAnnotationTrigger.class)) {
			runTrigger(storageLayer, triggerClass, commit, null);
			VotingRecordIndex votingRecords = storageLayer.openProjectStorageSystem("p")
					.openProjectIndex(VotingRecordIndex.class, null);
			VotingRecord record = votingRecords.getVotingRecord(commit).get();
			assertEquals(VotingRecord.EVotingState.SKIPPED, record.getState());
			assertTrue(record.getComment().startsWith("No commits found for scheduling commit"), record.getComment());
			votingRecords.setVotingRecord(commit, VotingRecord.unvoted());
		}
	}

	/**
	 * The update triggers of GitLab and Bitbucket Server read the pull request named in their parameter from the
	 * platform (here a local server) with the account of the project's connector for the repository: an open one is
	 * associated with its head revision, a closed one is removed. A reference id in the parameter is passed over.
	 */
	@Test
	void updateTriggersFollowPullRequestState() throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		String[] state = { "opened", "OPEN" };
		HttpServer server = serve(path -> {
			if (path.endsWith("/rest/api/1.0/projects/prj/repos/repo/pull-requests/7")) {
				return "{\"id\":7,\"state\":\"" + state[1] + "\",\"fromRef\":{\"latestCommit\":\"def\"},"
						+ "\"toRef\":{\"displayId\":\"main\"}}";
			}
			return "{\"iid\":5,\"state\":\"" + state[0] + "\",\"sha\":\"abc\",\"target_branch\":\"main\"}";
		});
		try {
			StorageLayer storageLayer = createStorageWithProject();
			storageLayer.openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(
					new ExternalCredentials("account", "http://localhost:" + server.getAddress().getPort(), "user",
							"token", null));
			ProjectConfiguration configuration = new ProjectConfiguration("p", "p", "default");
			for (String[] typeAndName : List.of(new String[] { "GitLab", "group/repo" },
					new String[] { "Bitbucket Server", "prj/repos/repo" })) {
				ConnectorConfiguration connector = new ConnectorConfiguration(typeAndName[0], typeAndName[0]);
				connector.setOptionValue("Repository name", typeAndName[1]);
				connector.setOptionValue("Account", "account");
				configuration.addConnector(connector);
			}
			storageLayer.openProjectStorageSystem("p").openProjectIndex(MetaIndex.class, null).setValue(configuration,
					ProjectConfiguration.class);
			MergeRequestIndex mergeRequests = storageLayer.openProjectStorageSystem("p")
					.openProjectIndex(MergeRequestIndex.class, null);

			// the parameter may also hold a reference id, as a push webhook schedules it
			runTrigger(storageLayer, GitLabMergeRequestUpdateTrigger.class, null,
					PullRequestUpdateTriggerBase.buildParameter("group/repo", 5, "refs/heads/feature"));
			runTrigger(storageLayer, BitbucketServerPullRequestUpdateTrigger.class, null, "prj/repos/repo#:#7");
			assertEquals(5, mergeRequests.getMergeRequestInfo("abc").get().getId());
			assertEquals("main", mergeRequests.getMergeRequestInfo("def").get().getTargetBranch());

			state[0] = "merged";
			state[1] = "DECLINED";
			runTrigger(storageLayer, GitLabMergeRequestUpdateTrigger.class, null, "group/repo#:#5");
			runTrigger(storageLayer, BitbucketServerPullRequestUpdateTrigger.class, null, "prj/repos/repo#:#7");
			assertFalse(mergeRequests.getMergeRequestInfo("abc").isPresent());
			assertFalse(mergeRequests.getMergeRequestInfo("def").isPresent());
		} finally {
			server.stop(0);
		}
	}
}
