package com.melnevo.index.testimpact;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the processing of uploaded test executions: the {@link TestMetricsAndContentSynchronizer} stores
 * their metrics and content, the {@link TestLinksSynchronizer} links them to their test implementations.
 */
public class TestImpactConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public TestImpactConfiguration() {
		super("Test Executions", "The metrics of uploaded test executions and their links to the tests.", Set.of(),
				null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		return new TriggerBuilder[] {
				new TriggerBuilder(TestMetricsAndContentSynchronizer.class, ETriggerConcurrency.PARALLEL),
				new TriggerBuilder(TestLinksSynchronizer.class, ETriggerConcurrency.PARALLEL) };
	}
}
