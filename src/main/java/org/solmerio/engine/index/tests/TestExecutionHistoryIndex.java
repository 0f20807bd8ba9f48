package org.solmerio.engine.index.tests;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * The history of the test executions of a project, keyed by the uniform path of the test. Test queries run on it; the
 * queryable fields are the test's <code>uniformPath</code>, <code>result</code>, <code>duration</code> (in seconds)
 * and <code>message</code>.
 */
@Index(name = TestExecutionHistoryIndex.INDEX_NAME)
public class TestExecutionHistoryIndex extends KeyedObjectIndexBase<TestExecution> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-execution-history";

	/** Constructor. */
	public TestExecutionHistoryIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected KeyedObjectDescriber<TestExecution> createDescriber() {
		return new TestExecutionDescriber();
	}

	/** Describes the fields of a test execution. */
	private static class TestExecutionDescriber extends KeyedObjectDescriber<TestExecution> {

		/** {@inheritDoc} */
		@Override
		public String getKey(TestExecution testExecution) {
			return testExecution.getUniformPath();
		}

		/** {@inheritDoc} */
		@Override
		protected Map<String, Object> getRawFieldValues(TestExecution testExecution) {
			Map<String, Object> values = new HashMap<>();
			values.put("uniformPath", testExecution.getUniformPath());
			values.put("result", String.valueOf(testExecution.getResult()));
			values.put("duration", testExecution.getDurationSeconds());
			values.put("message", testExecution.getMessage().orElse(null));
			return values;
		}
	}
}
