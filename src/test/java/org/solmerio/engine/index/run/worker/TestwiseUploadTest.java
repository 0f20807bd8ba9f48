package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.EHttpMethod;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.testimpact.TestLinksIndex;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * A testwise coverage report uploaded through the report upload service to a Git project analysed behind the
 * licence, integrated by the jobs that the worker loop runs: its tests and their coverage reach the stores that the
 * test and test gap services read.
 */
class TestwiseUploadTest {

	/** The project. */
	private static final String PROJECT = GitProjectChangeRetrievalTest.PROJECT;

	/** The commit of the upload, the second commit of the repository. */
	private static final String COMMIT = "main:" + (GitProjectChangeRetrievalTest.TIME + 60_000);

	/**
	 * The uploaded test, whose result the test history answers, is handed on to the test synchronizers, whose jobs
	 * store its content, served by the content service, and its links, under its partition, and keep the -test- tree's
	 * directories and metrics. Its coverage marks the method that holds a covered line as tested, which the test gap
	 * overview and treemap answer under the partition, also after a later commit only moves the method.
	 */
	@Test
	void uploadedTestsReachTheTestStores(@TempDir File temp) throws Exception {
		// the licence lets the content updater include the files
		HeldLicense.hold();
		try {
			String area = "class Shape {\n\tint area(int w, int h) {\n\t\treturn w * h;\n\t}\n";
			File repository = RepositoryContentStoresTest.createRepository(temp,
					new String[] { "src/Shape.java", area + "}\n" },
					new String[] { "src/Shape.java", area + "\n\tint side() {\n\t\treturn 1;\n\t}\n}\n" });
			StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
			GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, repository,
					EnumSet.of(ELanguage.JAVA), "Test Executions");
			SchedulingData schedulingData = GitProjectChangeRetrievalTest.createSchedulingData(storageLayer);
			List<String> triggers = new ArrayList<>();
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 1, 3, 0);

			AnalysisOnFileSystemProjectTest.upload(storageLayer, PROJECT, "TESTWISE_COVERAGE", "unit-tests", COMMIT,
					AnalysisOnFileSystemProjectTest.uploadedFile("t.json", "{\"tests\": [{\"uniformPath\": "
							+ "\"ShapeTest/area\", \"result\": \"PASSED\", \"paths\": [{\"path\": \"src\", \"files\": "
							+ "[{\"fileName\": \"Shape.java\", \"coveredLines\": \"2-3\"}]}]}]}"));
			triggers.clear();
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 4, 5, 0);

			assertTrue(triggers.containsAll(List.of("TestMetricsAndContentSynchronizer COMPLETED_SUCCESSFULLY",
					"TestLinksSynchronizer COMPLETED_SUCCESSFULLY")), triggers.toString());
			assertEquals("-test-/ShapeTest/area", AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT,
					"content", "-test-/ShapeTest/area", "t", COMMIT).get("uniformPath").asText());
			// the -test- tree: its directories and the sums of the tests' metrics (files, lines, findings, tests,
			// duration)
			JsonNode tests = AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "dir", "-test-", "recursive",
					"true").get(1);
			assertEquals("-test-/ShapeTest area [1.0,1.0,0.0,1.0,0.0]", tests.get("uniformPath").asText() + " "
					+ tests.get("children").fieldNames().next() + " " + AnalysisOnFileSystemProjectTest
							.query(storageLayer, PROJECT, "metrics", "-test-").get("values"));
			assertEquals("PASSED", AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "test-history",
					"-test-/ShapeTest/area", "t", COMMIT, "partition", "unit-tests")
					.at("/testHistory/0/testExecution/result").asText());
			assertEquals("null [unit-tests]", storageLayer.openProjectStorageSystem(PROJECT)
					.openProjectIndex(TestLinksIndex.class, HistoryAccessOption.readHead("main"))
					.getValue("-test-/ShapeTest/area").toString());
			String[] interval = { "end", COMMIT, "baseline", "main:" + (GitProjectChangeRetrievalTest.TIME - 1),
					"allPartitions", "true" };
			JsonNode source = AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "tga-overview", "",
					interval).get(0);
			assertEquals("unit-tests " + (GitProjectChangeRetrievalTest.TIME + 60_000),
					source.get("name").asText() + " " + source.get("lastTimestamp").asText());
			JsonNode methods = AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "tga-treemap", "",
					interval).at("/treemap/children/0/children/0/children");
			assertEquals("area TESTED_CHURN, side UNTESTED_ADDITION",
					methods.get(0).get("methodName").asText() + " " + methods.get(0).get("state").asText() + ", "
							+ methods.get(1).get("methodName").asText() + " " + methods.get(1).get("state").asText());

			// a third commit only moves both methods: the tested one keeps its test, also as executed in the project
			// taken for cross annotation
			RepositoryContentStoresTest.createRepository(temp, new String[] { "src/Shape.java", area.replace("Shape {",
					"Shape {\n\tint unit = 1;") + "\n\tint side() {\n\t\treturn 1;\n\t}\n}\n" });
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 6, 7, 0);
			interval[1] = "main:" + (GitProjectChangeRetrievalTest.TIME + 120_000);
			methods = AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "tga-treemap", "", interval)
					.at("/treemap/children/0/children/0/children");
			JsonNode executed = AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "tga-treemap", "",
					"end", interval[1], "baseline", interval[3], "executionOnly", "true", "project", PROJECT)
					.at("/treemap/children/0/children/0/children");
			assertEquals("[area, side][TESTED_CHURN, UNTESTED_ADDITION][EXECUTED, NOT_EXECUTED]",
					methods.findValuesAsText("methodName") + "" + methods.findValuesAsText("state")
							+ executed.findValuesAsText("state"));
		} finally {
			HeldLicense.release();
		}
	}

	/**
	 * The methods that an uploaded test covers are mapped to it: the testwise coverage of a method lists it, that of a
	 * method no test covers is null, and the test gap of the test has its methods. The covered methods count as
	 * executed for the test gap that takes the project for cross annotation. The mapping follows a covered method that
	 * a later commit moves and changes: test impact then
	 * selects the test, and, given the tests available, tells the test the upload did not store as added (not the one
	 * it stored, sent with the content uploaded). The method the later commit only moves stays an addition since before
	 * the first commit. A later upload to the partition without the test removes it.
	 */
	@Test
	void uploadedTestsCoverMethods(@TempDir File temp) throws Exception {
		HeldLicense.hold();
		try {
			String calc = "class Calc {\n\tint add(int a, int b) {\n\t\treturn a + b;\n\t}\n\tint same(int a) {\n"
					+ "\t\treturn a;\n\t}\n\tint none() {\n\t\treturn 0;\n\t}\n}\n";
			File repository = RepositoryContentStoresTest.createRepository(temp,
					new String[] { "src/Calc.java", calc }, new String[] { "src/Other.java", "class Other {\n}\n" });
			StorageLayer storageLayer = GitProjectChangeRetrievalTest.createStorageLayer();
			GitProjectChangeRetrievalTest.createProjectThroughProjectCreator(storageLayer, repository,
					EnumSet.of(ELanguage.JAVA), "Test Executions");
			SchedulingData schedulingData = GitProjectChangeRetrievalTest.createSchedulingData(storageLayer);
			List<String> triggers = new ArrayList<>();
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 1, 3, 0);
			AnalysisOnFileSystemProjectTest.upload(storageLayer, PROJECT, "TESTWISE_COVERAGE", "unit-tests", COMMIT,
					AnalysisOnFileSystemProjectTest.uploadedFile("t.json", "{\"tests\": [{\"uniformPath\": "
							+ "\"CalcTest/testAdd\", \"content\": \"c1\", \"result\": \"PASSED\", \"paths\": [{"
							+ "\"path\": \"src\", \"files\": [{\"fileName\": \"Calc.java\", \"coveredLines\": \"6\"}]}]"
							+ "}]}"));
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 4, 5, 0);

			String same = String.valueOf(calc.indexOf("int same"));
			assertEquals("{\"unit-tests\":[\"-test-/CalcTest/testAdd\"]}", AnalysisOnFileSystemProjectTest.query(
					storageLayer, PROJECT, "testwise-coverage", "src/Calc.java", "startOffset", same, "endOffset",
					same, "t", COMMIT).toString());
			String none = String.valueOf(calc.indexOf("int none"));
			assertEquals("null", AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "testwise-coverage",
					"src/Calc.java", "startOffset", none, "endOffset", none, "t", COMMIT).toString());
			JsonNode methods = AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "tga-treemap", "", "end",
					COMMIT, "baseline", "main:" + (GitProjectChangeRetrievalTest.TIME - 1), "project", PROJECT)
					.at("/treemap/children/0/children/0/children");
			assertEquals("[add, same, none][UNTESTED_ADDITION, TESTED_CHURN, UNTESTED_ADDITION]",
					methods.findValuesAsText("methodName") + "" + methods.findValuesAsText("state"));
			assertEquals("[same]", AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "tga-treemap",
					"-test-/CalcTest/testAdd", "end", COMMIT, "baseline", "main:" + GitProjectChangeRetrievalTest.TIME,
					"allPartitions", "true", "onlyExecutedMethods", "true")
					.at("/treemap/children/0/children/0/children").findValuesAsText("methodName").toString());

			String changed = calc.replace("a + b", "a + b + 0").replace("return a;", "return a * 1;");
			RepositoryContentStoresTest.createRepository(temp, new String[] { "src/Calc.java", changed });
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 6, 7, 0);
			String[] change = { "baseline", String.valueOf(GitProjectChangeRetrievalTest.TIME + 60_000), "end",
					"main:" + (GitProjectChangeRetrievalTest.TIME + 120_000) };
			same = String.valueOf(changed.indexOf("int same"));
			assertEquals("{\"unit-tests\":[\"-test-/CalcTest/testAdd\"]}", AnalysisOnFileSystemProjectTest.query(
					storageLayer, PROJECT, "testwise-coverage", "src/Calc.java", "startOffset", same, "endOffset",
					same, "t", change[3]).toString());
			assertEquals("[UNTESTED_MODIFICATION, UNTESTED_MODIFICATION, UNTESTED_ADDITION]",
					AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, "tga-treemap", "", "end", change[3],
							"baseline", "main:" + (GitProjectChangeRetrievalTest.TIME - 1))
							.at("/treemap/children/0/children/0/children").findValuesAsText("state").toString());
			assertEquals("[CalcTest/testAdd COVERS_CHANGES]", selectedTests(AnalysisOnFileSystemProjectTest.query(
					storageLayer, PROJECT, "test-impact", "", change)));
			assertEquals("[CalcTest/testAdd COVERS_CHANGES, CalcTest/testNew ADDED_OR_MODIFIED_TEST]",
					selectedTests(AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT, EHttpMethod.PUT,
							"[{\"uniformPath\": \"CalcTest/testAdd\", \"content\": \"c1\"}, "
									+ "{\"uniformPath\": \"CalcTest/testNew\"}]",
							"test-impact", "", change)));

			AnalysisOnFileSystemProjectTest.upload(storageLayer, PROJECT, "TESTWISE_COVERAGE", "unit-tests", change[3],
					AnalysisOnFileSystemProjectTest.uploadedFile("t.json", "{\"tests\": [{\"uniformPath\": "
							+ "\"CalcTest/testNone\", \"paths\": [{\"path\": \"src\", \"files\": [{\"fileName\": "
							+ "\"Calc.java\", \"coveredLines\": \"10\"}]}]}]}"));
			GitProjectChangeRetrievalTest.runMinutes(schedulingData, storageLayer, triggers, 8, 9, 0);
			none = String.valueOf(changed.indexOf("int none"));
			assertEquals("null {\"unit-tests\":[\"-test-/CalcTest/testNone\"]}", AnalysisOnFileSystemProjectTest.query(
					storageLayer, PROJECT, "testwise-coverage", "src/Calc.java", "startOffset", same, "endOffset",
					same, "t", change[3]) + " " + AnalysisOnFileSystemProjectTest.query(storageLayer, PROJECT,
							"testwise-coverage", "src/Calc.java", "startOffset", none, "endOffset", none, "t",
							change[3]));
		} finally {
			HeldLicense.release();
		}
	}

	/** Returns the uniform path and selection reason of each test that test impact selected, sorted. */
	private static String selectedTests(JsonNode tests) {
		List<String> selected = new ArrayList<>();
		tests.forEach(
				test -> selected.add(test.get("uniformPath").asText() + " " + test.get("selectionReason").asText()));
		selected.sort(null);
		return selected.toString();
	}
}
