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
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.EHttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Iterables;
import com.melnevo.index.metadata.TokenElementMetadataIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analyses a Git project over its commits through the worker loop, behind the licence, so that the content updater
 * stores the included files; the stores it writes beside the contents, and those of the analyses that the profile
 * switches on, then answer through the project services.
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
	 * Two Java files sharing a run of ten lines each get a clone instance whose class names the other; the file without
	 * a repeated run gets none, and once one of the two is deleted the other has no clone.
	 */
	@Test
	void clonesOfSharedLines(@TempDir File temp) throws Exception {
		String body = "\tint sum(int[] values) {\n\t\tint total = 0;\n\t\tfor (int value : values) {\n"
				+ "\t\t\ttotal += value;\n\t\t}\n\t\tif (total < 0) {\n\t\t\ttotal = 0;\n\t\t}\n"
				+ "\t\treturn total;\n\t}\n}\n";
		StorageLayer storageLayer = analyseWith(temp, "Clones",
				new String[] { "A.java", "class A {\n" + body, "B.java", "class B {\n" + body, "C.java",
						"class C {\n\tint one() {\n\t\treturn 1;\n\t}\n}\n" },
				new String[] { "B.java", null });
		String first = "main:" + GitProjectChangeRetrievalTest.TIME;
		for (String path : List.of("A.java", "B.java")) {
			JsonNode clones = queryProject(storageLayer, "clones/", path, "t", first);
			assertEquals("1 " + path + " A.java:2-12,B.java:2-12", clones.size() + " "
					+ clones.get(0).get("uniformPath").asText() + " " + clones.get(0).get("cloneClassId").asText());
		}
		assertEquals(0, queryProject(storageLayer, "clones/", "C.java", "t", first).size());
		assertEquals(0, queryProject(storageLayer, "clones/", "A.java").size());
	}

	/**
	 * A string literal of five or more characters used ten times across files is listed with its files, one used twice
	 * is not; once one of the files is deleted, the literal no longer occurs often enough.
	 */
	@Test
	void redundantLiteralsAcrossFiles(@TempDir File temp) throws Exception {
		String hello = "\t\tf(\"hello world\");\n";
		StorageLayer storageLayer = analyseWith(temp, "Redundant Literals",
				new String[] { "A.java", "class A {\n\tvoid a() {\n" + hello.repeat(6) + "\t\tf(\"again\");\n\t}\n}\n",
						"B.java", "class B {\n\tvoid b() {\n" + hello.repeat(4) + "\t\tf(\"again\");\n\t}\n}\n" },
				new String[] { "B.java", null });
		JsonNode literals = queryProject(storageLayer, "redundant-literals", "", "t",
				"main:" + GitProjectChangeRetrievalTest.TIME);
		assertEquals("1 \"hello world\" 10", literals.size() + " " + literals.get(0).get("literal").asText() + " "
				+ literals.get(0).get("occurrences").asInt());
		assertEquals(Set.of("\"A.java\"", "\"B.java\""), Set.of(literals.get(0).get("files").get(0).toString(),
				literals.get(0).get("files").get(1).toString()));
		assertEquals(0, queryProject(storageLayer, "redundant-literals", "").size());
	}

	/** The license treemap tells the file declaring the customer's license from the one declaring another and none. */
	@Test
	void copyrightLicensesComparedWithCustomerLicense(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = analyseWith(temp, "Copyright Licenses",
				new String[] { "A.java", "// SPDX-License-Identifier: MIT\nclass A {\n}\n", "B.java",
						"/* SPDX-License-Identifier: GPL-2.0-only */\nclass B {\n}\n", "C.java", "class C {\n}\n" });
		JsonNode treemap = queryProject(storageLayer, "copyright-license-treemap", "", "customer-license", "MIT",
				"area-metric", "1");
		List<String> files = new ArrayList<>();
		for (JsonNode file : treemap.at("/treemap/children")) {
			files.add(file.get("id").asText() + " " + file.get("text").asText() + " " + file.get("color").asText());
		}
		assertEquals(List.of("A.java MIT #00ff00", "B.java GPL-2.0-only #0000ff", "C.java No license #ffffff"), files);
		assertEquals(1, treemap.get("numberOfMatches").asInt());
	}

	/** Returns the answer of the project's service to a GET of the target with the parameters (name, value). */
	private static JsonNode queryProject(StorageLayer storageLayer, String serviceId, String target,
			String... parameters) throws Exception {
		return AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT, serviceId,
				target, parameters);
	}

	/**
	 * Creates the repository of the commits, creates the project on it through the project creator with a Java profile
	 * switching on the analysis, and runs the worker loop over the commits.
	 */
	private static StorageLayer analyseWith(File temp, String analysis, String[]... commits) throws Exception {
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, createRepository(temp, commits),
				EnumSet.of(ELanguage.JAVA), analysis);
		return runWorker(storageLayer, commits.length);
	}

	/**
	 * On a profile switching on the dependencies, a file using the type of another depends on that file, which the
	 * content service links, and its type on that type, as a type-based architecture assesses; deleting the used file
	 * removes the dependency.
	 */
	@Test
	void typesGiveDependencies(@TempDir File temp) throws Exception {
		File repository = createRepository(temp, new String[] { "a/Foo.java", "package a;\npublic class Foo {\n}\n",
				"b/Bar.java", "package b;\nimport a.Foo;\nclass Bar {\n\tFoo foo;\n}\n" },
				new String[] { "a/Foo.java", null });
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, repository,
				EnumSet.of(ELanguage.JAVA), "Dependencies");
		GitProjectChangeRetrievalTest.runMinutes(GitProjectChangeRetrievalTest.createSchedulingData(storageLayer),
				storageLayer, new ArrayList<>(), 1, 3, 0);
		assertEquals("a/Foo.java", AnalysisOnFileSystemProjectTest.query(storageLayer,
				GitProjectChangeRetrievalTest.PROJECT, "content", "b/Bar.java", "formatted", "true", "t",
				"main:" + GitProjectChangeRetrievalTest.TIME).at("/codeLinks/0/targetUniformPath").asText());
		String architecture = "{\"components\":[{\"name\":\"A\",\"codeMappings\":[{\"regex\":\"a\\\\..*\"}]},"
				+ "{\"name\":\"B\",\"codeMappings\":[{\"regex\":\"b\\\\..*\"}]}],"
				+ "\"policies\":[{\"source\":\"B\",\"target\":\"A\"}]}";
		assertEquals("[{\"from\":\"b.Bar\",\"to\":\"a.Foo\",\"fromFiles\":[\"b/Bar.java\"],\"toFiles\":[\"a/Foo.java\"],"
				+ "\"violation\":false,\"findingId\":null}]",
				AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT,
						EHttpMethod.POST, architecture, "assess-editor-arch", "", "t",
						"main:" + GitProjectChangeRetrievalTest.TIME).at("/policies/0/dependencies").toString());
		List<Object> dependencies = new ArrayList<>();
		for (long time : new long[] { GitProjectChangeRetrievalTest.TIME, GitProjectChangeRetrievalTest.TIME + 60_000 }) {
			dependencies.add(storageLayer.openProjectStorageSystem(GitProjectChangeRetrievalTest.PROJECT).openProjectIndex(
					DependencyListIndex.class, "dependencies", HistoryAccessOption.readTimestamp("main", time))
					.getValue("b/Bar.java"));
		}
		assertEquals(List.of(List.of("a/Foo.java"), List.of()), dependencies);
	}

	/**
	 * On an ABAP profile, the committed object paths file gives the third-party paths and the committed metadata file
	 * the metadata of its ABAP file, read from the basic content; deleting the files removes both.
	 */
	@Test
	void basicContentGivesAbapPathsAndMetadata(@TempDir File temp) throws Exception {
		File repository = createRepository(temp, new String[] { "objectPaths/CLAS.objectpaths",
				AbapThirdPartyPathsSynchronizer.OBJECT_PATHS_FORMAT_TITLE_LINE + "\n"
						+ AbapThirdPartyPathsSynchronizer.OBJECT_PATHS_FILE_COLUMNS_HEADER + "\nCLAS;ZCL_A;vendor/a\n",
				"src/zcl_a.clas.abap", "CLASS zcl_a DEFINITION.\nENDCLASS.\n", "src/zcl_a.clas.xml",
				"<abapGit><asx:abap xmlns:asx=\"http://www.sap.com/abapxml\"><asx:values><VSEOCLASS>"
						+ "<CLSNAME>ZCL_A</CLSNAME></VSEOCLASS></asx:values></asx:abap></abapGit>" },
				new String[] { "objectPaths/CLAS.objectpaths", null, "src/zcl_a.clas.abap", null });
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, repository,
				EnumSet.of(ELanguage.ABAP), "ABAP Third-Party Paths", "ABAP File Metadata");
		GitProjectChangeRetrievalTest.runMinutes(GitProjectChangeRetrievalTest.createSchedulingData(storageLayer),
				storageLayer, new ArrayList<>(), 1, 3, 0);
		List<Object> results = new ArrayList<>();
		for (long time : new long[] { GitProjectChangeRetrievalTest.TIME, GitProjectChangeRetrievalTest.TIME + 60_000 }) {
			SchemaAwareStorageSystem project = storageLayer.openProjectStorageSystem(GitProjectChangeRetrievalTest.PROJECT);
			AbapThirdPartyPathsIndex paths = project.openProjectIndex(AbapThirdPartyPathsIndex.class,
					HistoryAccessOption.readTimestamp("main", time));
			results.add(paths.getObjectPathsForKeys(paths.getAllKeysForType(EAbapObjectType.CLAS)) + " "
					+ project.openProjectIndex(TokenElementMetadataIndex.class,
							HistoryAccessOption.readTimestamp("main", time)).getMetadataForFiles(
									List.of("src/zcl_a.clas.abap")));
		}
		assertEquals(List.of("[vendor/a/ZCL_A] [[AbapFileMetadata{CLSNAME=ZCL_A}]]", "[] [[]]"), results);
	}

	/**
	 * Creates the repository of the commits (see {@link #createRepository(File, String[][])}), creates the project on it
	 * with the report mapping and runs the worker loop over the commits.
	 */
	static StorageLayer analyse(File temp, String reportMapping, String[]... commits) throws Exception {
		File repository = createRepository(temp, commits);
		StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
		GitProjectChangeRetrievalTest.createProject(storageLayer, repository, true, reportMapping);
		return runWorker(storageLayer, commits.length);
	}

	/** Runs the worker loop, with the periodic checks of the minutes of the commits and one more, and returns the storage. */
	private static StorageLayer runWorker(StorageLayer storageLayer, int commits) throws Exception {
		SchedulingData schedulingData = GitProjectChangeRetrievalTest.createSchedulingData(storageLayer);
		GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, new ArrayList<>(), 1, commits + 1, 0);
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
