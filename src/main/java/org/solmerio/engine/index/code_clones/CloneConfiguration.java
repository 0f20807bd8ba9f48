package org.solmerio.engine.index.code_clones;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the {@link CloneSynchronizer}, which stores the clone chunks and clones of all files. */
public class CloneConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public CloneConfiguration() {
		super("Clones", "Code repeated in the same or another file.", Set.of(), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		return new TriggerBuilder[] { new TriggerBuilder(CloneSynchronizer.class, ETriggerConcurrency.PARALLEL) };
	}
}
