/*
 * Configures the TSLint findings import: it names the tool, describes it, and has exactly one
 * trigger, which runs the synchronizer with parallel concurrency.
 */
package com.melnevo.index.findings.tslint;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the {@link TSLintFindingsSynchronizer} for profiles with the tool TSLint. */
public class TSLintConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public TSLintConfiguration() {
		// The third argument is an empty set, so nothing beyond the name, description and tool is
		// given to the base configuration.
		super("TSLint", "The findings of TSLint in TypeScript files.", Set.of(), EAnalysisTool.TSLINT);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		// The array holds a single builder, so this configuration yields exactly one trigger.
		return new TriggerBuilder[] {
				new TriggerBuilder(TSLintFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL) };
	}
}
