/*
 * Registers, for ABAP only, one trigger that runs AbapThirdPartyPathsSynchronizer in parallel,
 * under a display name and description; the trigger reads the basic token element index through an
 * index alias.
 */
package org.solmerio.engine.index.dependencies.abap;

import com.melnevo.index.configuration.TriggerConfigurationBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

/** Configuration of the {@link AbapThirdPartyPathsSynchronizer}, which reads the object paths files of ABAP projects. */
public class AbapThirdPartyPathsConfiguration extends TriggerConfigurationBase {

	/** Constructor. */
	public AbapThirdPartyPathsConfiguration() {
		super("ABAP Third-Party Paths", "The paths of third-party objects named by object paths files.",
				Set.of(ELanguage.ABAP), null);
	}

	/** {@inheritDoc} */
	@Override
	protected TriggerBuilder[] createTriggers() {
		TriggerBuilder trigger = new TriggerBuilder(AbapThirdPartyPathsSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// Maps the index name "basic-token-elements" in this trigger to the name of
		// BasicTokenElementIndex.
		trigger.renameIndex("basic-token-elements", BasicTokenElementIndex.INDEX_NAME);
		return new TriggerBuilder[] { trigger };
	}
}
