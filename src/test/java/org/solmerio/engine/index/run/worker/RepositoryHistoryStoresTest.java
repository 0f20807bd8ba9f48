package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.solmerio.engine.index.run.worker.GitProjectChangeRetrievalTest.PROJECT;
import static org.solmerio.engine.index.run.worker.GitProjectChangeRetrievalTest.TIME;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.index.schema.StorageLayer;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

/**
 * A Git project analysed by the worker loop behind the licence: the change retriever and content updater write the
 * repository log, the log of files, the element history and the branches, which the project services read.
 */
class RepositoryHistoryStoresTest {

	/** The commits of the tests: author, path and text, each a minute after the one before, from TIME on. */
	private static final String[][] COMMITS = { { "Ann", "A.java", "class A {\n}\n" },
			{ "Bob", "B.java", "class B {\n}\n" }, { "Ann", "B.java", "class B {\n\tint b;\n}\n" } };

	/** Lets the licence manager hold no licence again. */
	@AfterEach
	void releaseLicense() throws Exception {
		HeldLicense.release();
	}

	/**
	 * Three commits of two authors, each analysed by the worker loop: the summary counts them, churn and the commit
	 * chart name their authors (churn up to the head of main), the last change of each file is the commit that last changed it, main is the default
	 * branch, and the code ownership job gives the treemap the number of each file's authors.
	 */
	@Test
	void servicesAnswerFromTheAnalysedCommits(@TempDir File temp) throws Exception {
		List<String> triggers = new ArrayList<>();
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		List<String> ids = analyse(temp, storageLayer, GitProjectChangeRetrievalTest.createSchedulingData(storageLayer),
				triggers);

		JsonNode summary = query(storageLayer, "repository-summary", "");
		assertEquals("3 " + TIME + " " + (TIME + 120_000) + " " + ids.get(0) + " " + ids.get(2),
				summary.get("commitsOverall") + " " + summary.get("firstCommit") + " " + summary.get("mostRecentCommit")
						+ " " + summary.at("/repositoriesDetails/0/firstRevision").asText() + " "
						+ summary.at("/repositoriesDetails/0/mostRecentRevision").asText());
		assertEquals("[\"Ann\", \"Bob\", \"Ann\"]", query(storageLayer, "repository-churn", "", "t1",
				"main:" + (TIME - 1)).get("logEntries").findValues("author").toString());
		assertEquals(List.of("Ann@example.org", "Bob@example.org", "Ann@example.org"), storageLayer
				.openProjectStorageSystem(PROJECT).openProjectIndex(RepositoryLogIndex.class,
						null).<RepositoryLogEntryAggregate>getEntries(TIME, Long.MAX_VALUE).stream()
				.map(RepositoryLogEntryAggregate::getEmail).toList());
		JsonNode chart = query(storageLayer, "commit-chart", "", "path", "", "baseline", "main:" + (TIME - 1), "end",
				"main:" + (TIME + 180_000)).get("authorCommits");
		assertEquals("Ann 2 Bob 1", chart.at("/0/fullName").asText() + " " + chart.at("/0/commits").size() + " "
				+ chart.at("/1/fullName").asText() + " " + chart.at("/1/commits").size());
		assertEquals(ids.get(0), query(storageLayer, "repository-log-last-change", "A.java").get("revision").asText());
		assertEquals(ids.get(2), query(storageLayer, "repository-log-last-change", "B.java").get("revision").asText());
		JsonNode branches = query(storageLayer, "branches", "");
		assertEquals("main [\"main\"]", branches.get("defaultBranchName").asText() + " " + branches.get("branchNames"));
		assertEquals(3, Collections.frequency(triggers, "CodeOwnershipSynchronizer COMPLETED_SUCCESSFULLY"));
		assertEquals("A.java 1 B.java 2", ownership(storageLayer));
	}

	/**
	 * A rollback to the first commit (the worker's next job) removes the later commits from the repository log, the log
	 * of files, the element history and the findings churn, and their authors from the code ownership.
	 */
	@Test
	void rollbackRemovesLaterCommits(@TempDir File temp) throws Exception {
		List<String> triggers = new ArrayList<>();
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		SchedulingData schedulingData = GitProjectChangeRetrievalTest.createSchedulingData(storageLayer);
		List<String> ids = analyse(temp, storageLayer, schedulingData, triggers);
		schedulingData.getOrCreateProjectSchedulingData(PROJECT).runWithSchedulingHelper(helper -> helper
				.scheduleJob(new JobDescriptor(PROJECT, RollbackTrigger.class, new RollbackRequestedCommitDescriptor(
						List.of(new CommitDescriptor("main", TIME)), "test"), true, "test")));
		GitProjectChangeRetrievalTest.performWork(
				GitProjectChangeRetrievalTest.createWorker(storageLayer, schedulingData, triggers));

		JsonNode summary = query(storageLayer, "repository-summary", "");
		assertEquals("1 " + TIME, summary.get("commitsOverall") + " " + summary.get("mostRecentCommit"));
		assertEquals(ids.get(0), query(storageLayer, "repository-log-last-change", "A.java").get("revision").asText());
		assertTrue(query(storageLayer, "repository-log-last-change", "B.java").isNull());
		assertEquals("A.java 1", ownership(storageLayer));
		FindingChurnListIndex churns = storageLayer.openProjectStorageSystem(PROJECT)
				.openProjectIndex(FindingChurnListIndex.class, null);
		assertEquals("true false", (churns.getEntry(new CommitDescriptor("main", TIME)) != null) + " "
				+ (churns.getEntry(new CommitDescriptor("main", TIME + 60_000)) != null));
	}

	/**
	 * Makes the repository of the three commits and analyses it, behind the licence, as a project created by the
	 * connector, with the worker loop; returns the commit ids.
	 */
	private static List<String> analyse(File temp, StorageLayer storageLayer, SchedulingData schedulingData,
			List<String> triggers) throws Exception {
		HeldLicense.hold();
		File repository = new File(temp, "repo");
		List<String> ids = new ArrayList<>();
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("main").call()) {
			for (String[] commit : COMMITS) {
				Files.writeString(new File(repository, commit[1]).toPath(), commit[2]);
				git.add().addFilepattern(".").call();
				PersonIdent author = new PersonIdent(commit[0], commit[0] + "@example.org",
						new Date(TIME + ids.size() * 60_000L), TimeZone.getTimeZone("UTC"));
				ids.add(git.commit().setAuthor(author).setCommitter(author).setMessage("c" + ids.size()).call()
						.getName());
			}
		}
		GitProjectChangeRetrievalTest.createProject(storageLayer, repository, true);
		GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 1, 4, 0);
		return ids;
	}

	/** Returns the files of the code ownership treemap with their numbers of authors. */
	private static String ownership(StorageLayer storageLayer) throws Exception {
		List<String> files = new ArrayList<>();
		for (JsonNode file : query(storageLayer, "code-ownership-treemap", "", "area-metric", "1").get("children")) {
			files.add(file.get("id").asText() + " " + file.get("text").asText());
		}
		Collections.sort(files);
		return String.join(" ", files);
	}

	/** Answers the project service's GET query. */
	private static JsonNode query(StorageLayer storageLayer, String serviceId, String target, String... parameters)
			throws Exception {
		return AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, serviceId, target, parameters);
	}
}
