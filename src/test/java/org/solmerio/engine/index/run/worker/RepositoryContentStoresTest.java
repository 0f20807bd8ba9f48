package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.persistence.index.schema.StorageLayer;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Iterables;

/**
 * Analyses a Git project over its commits through the worker loop, behind the licence, so that the content updater
 * stores the included files; the stores it writes beside the contents then answer through the project services.
 */
class RepositoryContentStoresTest {

	/** Lets the content updater include the files. */
	@BeforeEach
	void holdLicense() throws Exception {
		HeldLicense.hold();
	}

	/** Releases the licence. */
	@AfterEach
	void releaseLicense() throws Exception {
		HeldLicense.release();
	}

	/**
	 * The code search finds the terms of the current texts and paths (not those of a deleted file), and the
	 * autocompletion completes a term and the path of its file.
	 */
	@Test
	void codeSearchAndAutocompletionFindTermsAndPaths(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = analyse(temp, "",
				new String[] { "src/Calc.java", "class Calc {\n}\n", "src/Old.java", "class Old {\n}\n" },
				new String[] { "src/Calc.java", "class Calc {\n\tint sum;\n}\n", "src/Old.java", null });
		assertEquals(List.of("CODE src/Calc.java", "PATH src/Calc.java"), search(storageLayer, "Calc"));
		assertEquals(List.of("CODE src/Calc.java"), search(storageLayer, "sum"));
		assertEquals(List.of(), search(storageLayer, "Old"));
		assertEquals("[\"calc\",\"file:git-demo/src/Calc.java\"]", AnalysisOnFileSystemProjectTest
				.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT, "search-autocomplete", "", "token", "Calc",
						"project", GitProjectChangeRetrievalTest.PROJECT)
				.toString());
	}

	/** A committed Simulink model is shown by the model service. */
	@Test
	void simulinkModelIsShown(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = analyse(temp, "", new String[] { "m.mdl", "Model {\n Name \"m\"\n System {\n"
				+ "  Name \"m\"\n  Block {\n   BlockType Gain\n   Name \"G\"\n   SID \"1\"\n  }\n }\n}\n" });
		assertEquals("m/G", AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT,
				"simulink-model/", "m.mdl").at("/subBlocks/0/id").asText());
	}

	/** A committed Code Inspector report gives its finding on the ABAP file beside it, as the findings service answers. */
	@Test
	void committedReportGivesFindings(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = analyse(temp, "**.sci -> SAP_CODE_INSPECTOR",
				new String[] { "src/z.abap", "REPORT z.\nWRITE 'a'.\n" }, new String[] { "src/z.sci",
						"[{\"startLine\": 2, \"findingTypeId\": \"CI-1\", \"message\": \"Avoid WRITE\"}]" });
		List<String> findings = new ArrayList<>();
		for (JsonNode finding : AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT,
				"findings/", "", "recursive", "true")) {
			findings.add(finding.at("/location/uniformPath").asText() + ":" + finding.at("/location/rawStartLine").asInt()
					+ " " + finding.get("message").asText());
		}
		assertEquals(List.of("src/z.abap:2 Avoid WRITE"), findings);
	}

	/**
	 * Creates the repository of the commits (see {@link #createRepository(File, String[][])}), creates the project on it
	 * with the report mapping and runs the worker loop over the commits.
	 */
	private static StorageLayer analyse(File temp, String reportMapping, String[]... commits) throws Exception {
		File repository = createRepository(temp, commits);
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		GitProjectChangeRetrievalTest.createProject(storageLayer, repository, true, reportMapping);
		SchedulingData schedulingData = GitProjectChangeRetrievalTest.createSchedulingData(storageLayer);
		GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, new ArrayList<>(), 1,
				commits.length + 1, 0);
		return storageLayer;
	}

	/**
	 * Commits the files (path and text pairs, a null text deletes) of each commit, a minute apart from the chain test's
	 * first time on, to a new Git repository "repo" in the folder (or after the commits of the one there), and returns
	 * the repository.
	 */
	static File createRepository(File temp, String[]... commits) throws Exception {
		File repository = new File(temp, "repo");
		try (Git git = Git.init().setDirectory(repository).setInitialBranch("main").call()) {
			int done = 0;
			if (git.getRepository().resolve("HEAD") != null) {
				done = Iterables.size(git.log().call());
			}
			for (int i = 0; i < commits.length; i++) {
				for (int j = 0; j < commits[i].length; j += 2) {
					File file = new File(repository, commits[i][j]);
					if (commits[i][j + 1] == null) {
						git.rm().addFilepattern(commits[i][j]).call();
					} else {
						file.getParentFile().mkdirs();
						Files.writeString(file.toPath(), commits[i][j + 1]);
						git.add().addFilepattern(commits[i][j]).call();
					}
				}
				PersonIdent author = new PersonIdent("a", "a@example.org",
						new Date(GitProjectChangeRetrievalTest.TIME + (done + i) * 60_000L), TimeZone.getTimeZone("UTC"));
				git.commit().setAuthor(author).setCommitter(author).setMessage("c" + i).call();
			}
		}
		return repository;
	}

	/** Returns the hits of the code search in the project as "type path". */
	private static List<String> search(StorageLayer storageLayer, String query) throws Exception {
		List<String> hits = new ArrayList<>();
		for (JsonNode result : AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT,
				"code-search", "", "query", query, "project", GitProjectChangeRetrievalTest.PROJECT).get("results")) {
			hits.add(result.get("sourceType").asText() + " " + result.get("sourceName").asText());
		}
		hits.sort(null);
		return hits;
	}
}
