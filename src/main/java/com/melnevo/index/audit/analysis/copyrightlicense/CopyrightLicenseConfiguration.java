package com.melnevo.index.audit.analysis.copyrightlicense;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the {@link CopyrightLicenseSynchronizer}, which stores the licenses that the files declare. */
public class CopyrightLicenseConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public CopyrightLicenseConfiguration() {
		super("Copyright Licenses", "The licenses that the files declare.", Set.of(), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		// The array holds exactly one builder, so the synchronizer is this configuration's only
		// trigger, built with parallel concurrency.
		return new TriggerBuilder[] {
				new TriggerBuilder(CopyrightLicenseSynchronizer.class, ETriggerConcurrency.PARALLEL) };
	}
}
