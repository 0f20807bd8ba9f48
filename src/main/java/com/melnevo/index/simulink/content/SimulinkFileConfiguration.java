/*
 * Registers one trigger that runs the Simulink file synchronizer in parallel for Simulink files,
 * binding two index names it uses to the engine's resource indexes.
 */
package com.melnevo.index.simulink.content;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;

/** Configuration of the {@link SimulinkFileSynchronizer}, which reads the Simulink models of Simulink projects. */
public class SimulinkFileConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public SimulinkFileConfiguration() {
		// Only the Simulink language is listed, so the configuration covers no other language.
		super("Simulink Models", "The models and data dictionaries of Simulink files.", Set.of(ELanguage.SIMULINK),
				null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		TriggerBuilder trigger = new TriggerBuilder(SimulinkFileSynchronizer.class, ETriggerConcurrency.PARALLEL);
		// Binds the name "basic-token-elements" to the index name of BasicTokenElementIndex; the
		// next line does the same for the extended resource type index.
		trigger.renameIndex("basic-token-elements", BasicTokenElementIndex.INDEX_NAME);
		trigger.renameIndex("ext-resource-type", ExtendedResourceTypeIndex.INDEX_NAME);
		// The configuration yields exactly one trigger.
		return new TriggerBuilder[] { trigger };
	}
}
