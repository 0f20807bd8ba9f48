/*
 * Runs the PHP naming convention analyzer over one PHP file held in memory and checks its
 * findings: a class with a badly named method, a badly named parameter, a constructor whose
 * parameter would break the pattern, and a conforming method.
 */
package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.dataflow.TestProcessorInfo;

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

/** Tests the naming convention check for PHP. */
class PhpNamingConventionAnalyzerTest {

	/**
	 * Method and parameter names that violate the patterns are reported under the PHP group; magic functions are
	 * skipped with their parameters.
	 */
	@Test
	void reportsViolatingMethodAndParameterNames() throws SolmeRioException {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		// Bad_Name breaks the method pattern, $Bad the parameter pattern, __construct with $X is
		// skipped as a magic function, and fine($ok) matches.
		content.setValue("a.php", new TokenElementInfo("a.php", ELanguage.PHP,
				"<?php\nclass A {\n function Bad_Name($good, $Bad) {}\n function __construct($X) {}\n"
						+ " function fine($ok) {}\n}\n",
				List.of()));
		PhpNamingConventionAnalyzer analyzer = new PhpNamingConventionAnalyzer();
		analyzer.findingsIndex = new FindingsIndex(new InMemoryStore());
		analyzer.schemaIndex = new FindingsSchemaIndex(new InMemoryStore());
		analyzer.setMethodPattern("[a-z][a-zA-Z]*");
		// The optional leading dollar lets $good and $ok match, while $Bad fails on its capital B.
		analyzer.setMethodParameterPattern("\\$?[a-z][a-zA-Z]*");
		// The delta names a.php as the changed key and lists no removed keys.
		analyzer.setContent(content, new KeyDelta(List.of(new StorageKey("a.php")), List.of()));
		// init is called after the patterns, content and indexes are set, and before process.
		analyzer.init(new TestProcessorInfo());
		analyzer.process();

		// The findings of the single file are the first entry of the second list.
		List<IndexFinding> findings = analyzer.findingsIndex.getAllFindings().getSecondList().get(0);
		// The method finding comes before the parameter finding, matching their order in the code;
		// __construct and $X yield none.
		assertEquals(List.of("The name 'Bad_Name' does not match the naming convention '[a-z][a-zA-Z]*'",
				"The name '$Bad' does not match the naming convention '\\$?[a-z][a-zA-Z]*'"),
				findings.stream().map(IndexFinding::getMessage).toList());
		assertEquals("PHP", findings.get(0).getGroupName());
	}
}
