/*
 * Sets up, for ABAP files only, a single trigger that runs AbapFileMetadataSynchronizer. The base
 * class takes the name, description and language set from the constructor, and the trigger list
 * from createTriggers.
 */
package com.melnevo.index.abap;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration of the {@link AbapFileMetadataSynchronizer}, which reads the metadata files of ABAP projects. */
public class AbapFileMetadataConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public AbapFileMetadataConfiguration() {
		super("ABAP File Metadata", "The metadata of ABAP files read from their metadata files.", Set.of(ELanguage.ABAP),
				null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		// One trigger is built, with PARALLEL concurrency, for the synchronizer.
		return new TriggerBuilder[] {
				new TriggerBuilder(AbapFileMetadataSynchronizer.class, ETriggerConcurrency.PARALLEL) };
	}
}
