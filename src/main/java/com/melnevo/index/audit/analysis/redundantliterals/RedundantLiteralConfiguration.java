/*
 * Registers the redundant literal analysis: the constructor gives the base class its display name
 * and description, and createTriggers supplies the one trigger, which runs
 * RedundantLiteralSynchronizer.
 */
package com.melnevo.index.audit.analysis.redundantliterals;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the {@link RedundantLiteralSynchronizer}, which counts the string literals of all files. */
public class RedundantLiteralConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public RedundantLiteralConfiguration() {
		super("Redundant Literals", "String literals that occur often.", Set.of(), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		// The array holds exactly one builder, so RedundantLiteralSynchronizer is the only
		// processor this configuration starts, with its concurrency set to PARALLEL.
		return new TriggerBuilder[] {
				new TriggerBuilder(RedundantLiteralSynchronizer.class, ETriggerConcurrency.PARALLEL) };
	}
}
