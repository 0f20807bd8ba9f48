/*
 * Defines the rating configuration: it passes a name and description to the base class, and its
 * only trigger is the rating synchronizer, built with parallel concurrency.
 */
package org.solmerio.engine.index.metrics;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the {@link SolmeRioRatingSynchronizer}, which stores the rating of all files. */
public class SolmeRioRatingConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public SolmeRioRatingConfiguration() {
		super("Rating", "The rating of the files stored in their content.", Set.of(), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		// The array holds a single builder, so adding another trigger means extending this array.
		return new TriggerBuilder[] {
				new TriggerBuilder(SolmeRioRatingSynchronizer.class, ETriggerConcurrency.PARALLEL) };
	}
}
