package org.solmerio.engine.index.run.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.license.HeldLicense;
import org.solmerio.engine.persistence.index.schema.StorageLayer;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Analyses a Git project over its commits through the worker loop, behind the licence: the metric directory updater
 * keeps the trend of the metrics, the content updater the changed lines of the files, which the metric history and the
 * findings in changed code answer.
 */
class MetricTrendAndCodeChangeTest {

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

	/** The metric history of a file lists its lines of code at each of the four commits. */
	@Test
	void metricHistoryListsEveryCommit(@TempDir File temp) throws Exception {
		StorageLayer storageLayer = RepositoryContentStoresTest.analyse(temp, "",
				new String[] { "src/Calc.java", "class Calc {\n}\n" },
				new String[] { "src/Calc.java", "class Calc {\n\tint a;\n}\n" },
				new String[] { "src/Calc.java", "class Calc {\n\tint b;\n}\n" },
				new String[] { "src/Calc.java", "class Calc {\n\tint b;\n\tint c;\n}\n" });
		List<String> points = new ArrayList<>();
		for (JsonNode point : AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT,
				"metric-history/", "src/Calc.java", "end", "main:" + (GitProjectChangeRetrievalTest.TIME + 180_000))) {
			points.add((point.get("timestamp").asLong() - GitProjectChangeRetrievalTest.TIME) + " "
					+ point.at("/value/1").asInt());
		}
		assertEquals(List.of("0 3", "60000 4", "120000 4", "180000 5"), points);
	}

	/**
	 * A finding whose line a commit changes lies in changed code: the churn list of the commit lists it, and the
	 * findings service adds it to the findings born after a baseline before the change, not after it (the next
	 * commit only inserts a line above it).
	 */
	@Test
	void findingsInChangedCode(@TempDir File temp) throws Exception {
		String method = "\tboolean f(int[] a, int[] b) {\n\t\treturn a.equals(b)";
		StorageLayer storageLayer = RepositoryContentStoresTest.analyse(temp, "",
				new String[] { "src/Calc.java", "class Calc {\n" + method + ";\n\t}\n}\n" },
				new String[] { "src/Calc.java", "class Calc {\n" + method + " || a == b;\n\t}\n}\n" },
				new String[] { "src/Calc.java", "// calc\nclass Calc {\n" + method + " || a == b;\n\t}\n}\n" });
		JsonNode churn = AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT,
				"finding-churn-list/", "main:" + (GitProjectChangeRetrievalTest.TIME + 60_000));
		assertEquals(List.of("src/Calc.java:3", "src/Calc.java:4", ""), List.of(
				churn.at("/findingsInChangedCode/0/location/uniformPath").asText() + ":"
						+ churn.at("/findingsInChangedCode/0/location/rawStartLine").asText(),
				changedCodeFindings(storageLayer, GitProjectChangeRetrievalTest.TIME),
				changedCodeFindings(storageLayer, GitProjectChangeRetrievalTest.TIME + 60_001)));
	}

	/** Returns the findings born after the baseline or in code changed since, as "path:line" joined by commas. */
	private static String changedCodeFindings(StorageLayer storageLayer, long baseline) throws Exception {
		List<String> findings = new ArrayList<>();
		for (JsonNode finding : AnalysisOnFileSystemProjectTest.query(storageLayer, GitProjectChangeRetrievalTest.PROJECT,
				"findings/", "", "recursive", "true", "baseline", String.valueOf(baseline),
				"include-changed-code-findings", "true")) {
			findings.add(finding.at("/location/uniformPath").asText() + ":" + finding.at("/location/rawStartLine").asInt());
		}
		return String.join(",", findings);
	}
}
