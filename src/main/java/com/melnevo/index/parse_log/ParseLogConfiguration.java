package com.melnevo.index.parse_log;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the {@link ParseLogSynchronizer}, which stores the scanner and parser problems of all files. */
public class ParseLogConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public ParseLogConfiguration() {
		super("Parse Log", "The problems of the scanner and parser.", Set.of(), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		return new TriggerBuilder[] { new TriggerBuilder(ParseLogSynchronizer.class, ETriggerConcurrency.PARALLEL) };
	}
}
