package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.api.provider.JsonFilteringProvider;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.StaticServiceContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.testgap.query.IssueCoverageSourceOptions;
import com.melnevo.service.testgap.IssueTgaSummaryService;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The commits of a Git project whose messages name issues of the project (uploaded as issue CSV) belong to those
 * issues, as the issue services answer.
 */
class CommitIssuesTest {

	/**
	 * After the issue CSV, the commit "Fix I-1." belongs to the issue I-1: its churn (a finding added) and the file it
	 * changed are the issue's, and the test gap summary of I-1 counts its method by state; a later message naming I-12
	 * and XI-1 (no issue) adds none to I-1. A method that a commit for I-12 adds is I-12's, not the one it only moves.
	 */
	@Test
	void commitsBelongToTheIssuesTheirMessagesName(@TempDir File temp) throws Exception {
		HeldLicense.hold();
		try {
			File repository = RepositoryContentStoresTest.createRepository(temp,
					new String[] { "src/Calc.java", "class Calc {\n}\n", "src/Other.java", "class Other {\n}\n" });
			StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
			AnalysisProfile profile = new AnalysisProfile("profile", EnumSet.of(ELanguage.JAVA), Set.of());
			QualityIndicator indicator = new QualityIndicator("Correctness");
			indicator.addGroup(new AnalysisGroup("Correctness"));
			indicator.getGroups().get(0).setOptionValue("Calling equals()/toString() on array", "YELLOW");
			profile.addQualityIndicator(indicator);
			GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, repository,
					"**.csv -> ISSUE_CSV", profile);
			SchedulingData schedulingData = GitProjectChangeRetrievalTest.createSchedulingData(storageLayer);
			List<String> triggers = new ArrayList<>();
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 1, 2, 0);
			AnalysisOnFileSystemProjectTest.upload(storageLayer, "ISSUE_CSV", 1, "id,subject,assignee,author,description,"
					+ "created,updated,status,closed,url\nI-1,Crash,,,,1,,open,false,\nI-12,Hang,,,,1,,open,false,\n");
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 3, 4, 0);
			commit(repository, 1, "Fix I-1.", "src/Calc.java",
					"class Calc {\n\tboolean f(int[] a) {\n\t\treturn a.equals(a);\n\t}\n}\n");
			commit(repository, 2, "Fix I-12 and XI-1", "src/Other.java", "class Other {\n\tint x;\n}\n");
			commit(repository, 3, "Fix I-12", "src/Calc.java", "class Calc {\n\tint g() {\n\t\treturn 0;\n\t}\n"
					+ "\tboolean f(int[] a) {\n\t\treturn a.equals(a);\n\t}\n}\n");
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 5, 8, 0);

			JsonNode churns = AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT,
					"finding-churn-issue/", "I-1");
			assertEquals("1 60000 src/Calc.java", churns.size() + " "
					+ (churns.at("/0/commit/timestamp").asLong() - GitProjectChangeRetrievalTest.TIME) + " "
					+ churns.at("/0/addedFindings/0/location/uniformPath").asText());
			List<String> files = new ArrayList<>();
			AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT, "issue-treemap",
					"", "query", "id = 'I-1'", "area-metric", "1").at("/children/0/children")
					.forEach(file -> files.add(file.get("id").asText() + " " + file.get("text").asText()));
			assertEquals(List.of("src/Calc.java 1", "src/Other.java 0"), files);
			IssueTgaSummaryService summary = new IssueTgaSummaryService();
			summary.init(new StaticServiceContext(storageLayer, null, "/", ServerConfiguration.defaultConfiguration(),
					null).constructServiceInfo(GitProjectChangeRetrievalTest.PROJECT,
							AnalysisOnFileSystemProjectTest.ADMIN, new ServiceProfilingFactory().provide(),
							new RecordingLogger(), false));
			for (String issue : List.of("I-1", "I-12")) {
				assertEquals("{\"totalCount\":1,\"stateCounts\":{\"UNTESTED_ADDITION\":1}}", new JsonFilteringProvider()
						.getContext(null).writeValueAsString(summary.getIssueTgaSummary(issue,
								new IssueCoverageSourceOptions(List.of(), List.of(), true, true, null))));
			}
		} finally {
			HeldLicense.release();
		}
	}

	/** Commits the file's text with the message, the given number of minutes after the repository's first commit. */
	private static void commit(File repository, int minutes, String message, String path, String text)
			throws Exception {
		try (Git git = Git.open(repository)) {
			Files.writeString(new File(repository, path).toPath(), text);
			git.add().addFilepattern(path).call();
			PersonIdent author = new PersonIdent("a", "a@example.org",
					new Date(GitProjectChangeRetrievalTest.TIME + minutes * 60_000L), TimeZone.getTimeZone("UTC"));
			git.commit().setAuthor(author).setCommitter(author).setMessage(message).call();
		}
	}
}
