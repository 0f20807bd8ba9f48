/*
 * Runs the null pointer analysis through the dataflow findings synchronizer on one Java file and
 * compares the messages it reports. The file's source goes into a token element index and is
 * passed as the changed content. The dead store analysis is off, so that only null pointer
 * findings reach the findings index. The test then reads the messages in the order they were
 * reported.
 */
package com.melnevo.index.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.dataflow.nullpointer.NullPointerAnalysisFindingsCreator;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

/** Tests the null pointer analysis as the dataflow findings synchronizer runs it. */
class NullPointerAnalysisTest {

	/**
	 * A variable assigned null is reported where it is dereferenced, one assigned a value is not; a variable that may
	 * be null is only reported if it was null-checked before.
	 */
	@Test
	void reportsDereferencesOfNullVariables() throws SolmeRioException {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		// In method m, a is set to null and then dereferenced, while b gets a literal. In method
		// n, c is checked against null before it is dereferenced, while d is never checked.
		content.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA,
				"class A {\n void m() {\n  String a = null;\n  a.length();\n  String b = \"x\";\n  b.length();\n }\n"
						+ " void n() {\n  String c = f();\n  if (c == null) {\n   log();\n  }\n  c.length();\n"
						+ "  String d = f();\n  d.length();\n }\n}\n",
				List.of()));
		DataFlowFindingsSynchronizer synchronizer = new DataFlowFindingsSynchronizer();
		synchronizer.findingsIndex = new FindingsIndex(new InMemoryStore());
		synchronizer.schemaIndex = new FindingsSchemaIndex(new InMemoryStore());
		// The dead store analysis is turned off, so its findings cannot add to the two expected
		// messages.
		synchronizer.deadStoreEnabled = false;
		// The key delta marks A.java as changed and lists no removed keys, so only this file is
		// analysed.
		synchronizer.setContent(content, new KeyDelta(List.of(new StorageKey("A.java")), List.of()));
		// init is called after the indexes and content are assigned and before process.
		synchronizer.init(new TestProcessorInfo());
		synchronizer.process();

		// All findings are for the one file, so the first list holds every reported finding.
		List<IndexFinding> findings = synchronizer.findingsIndex.getAllFindings().getSecondList().get(0);
		// The expected order is a, then c, which matches where they occur in the source.
		assertEquals(List.of(NullPointerAnalysisFindingsCreator.createMessage("a"),
				NullPointerAnalysisFindingsCreator.createMessage("c")),
				findings.stream().map(IndexFinding::getMessage).toList());
	}
}
