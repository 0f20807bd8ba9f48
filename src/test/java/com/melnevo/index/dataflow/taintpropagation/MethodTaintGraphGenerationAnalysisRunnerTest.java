/*
 * Runs the method taint graph generation through the dataflow findings synchronizer and checks the
 * graph it stores for one method. The runner gets its own taint graph and barrier indexes. It
 * shares the synchronizer's findings and schema indexes and is attached as the synchronizer's
 * taint graph runner, so calling process on the synchronizer also drives the runner. The test then
 * reads the stored graph and the commit recorded in the barrier index.
 */
package com.melnevo.index.dataflow.taintpropagation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevo.index.dataflow.DataFlowFindingsSynchronizer;
import com.melnevo.index.dataflow.TestProcessorInfo;
import com.melnevo.index.dataflow.taintpropagation.methodindex.MethodTaintGraphIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;

/** Tests the method taint graph generation as the dataflow findings synchronizer runs it. */
class MethodTaintGraphGenerationAnalysisRunnerTest {

	/** A parameter copied into a variable flows with it into a call and the return value, another into a field. */
	@Test
	void storesFlowsOfParametersIntoSinks() throws SolmeRioException {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		// Parameter a reaches the call g and the return only through the copy c, while b is
		// written straight into the field f.
		content.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA,
				"class A {\n int f;\n int m(int a, int b) {\n  int c = a;\n  f = b;\n  g(c);\n  return c;\n }\n}\n",
				List.of()));
		DataFlowFindingsSynchronizer synchronizer = new DataFlowFindingsSynchronizer();
		synchronizer.findingsIndex = new FindingsIndex(new InMemoryStore());
		synchronizer.schemaIndex = new FindingsSchemaIndex(new InMemoryStore());
		synchronizer.setContent(content, new KeyDelta(List.of(new StorageKey("A.java")), List.of()));
		// The runner's indexes and commit are set before it is attached, because process runs it.
		MethodTaintGraphGenerationAnalysisRunner runner = new MethodTaintGraphGenerationAnalysisRunner();
		runner.methodTaintGraphIndex = new MethodTaintGraphIndex(new InMemoryStore());
		runner.barrierIndex = new MethodTaintGraphBarrierIndex(new InMemoryStore());
		// The runner writes to the same findings and schema indexes that the synchronizer uses.
		runner.findingsIndex = synchronizer.findingsIndex;
		runner.findingsSchemaIndex = synchronizer.schemaIndex;
		runner.commit = CommitDescriptor.createUnbranchedDescriptor(42);
		synchronizer.taintGraphRunner = runner;
		synchronizer.init(new TestProcessorInfo());
		synchronizer.process();

		// The graph is stored under the file name joined to the method name by "#". Its text maps
		// each parameter to the sinks it reaches: a reaches the call to g and the return, and b
		// reaches the field f.
		assertEquals("{a=[call:g, return], b=[field:f]}",
				runner.methodTaintGraphIndex.getValue("A.java#m").toString());
		// The barrier index keeps the runner's unbranched commit 42 under the key "commit".
		assertEquals(runner.commit, runner.barrierIndex.getValue("commit"));
	}
}
