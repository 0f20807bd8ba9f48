package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for triggers that are scheduled by options. Allows access to the option that is responsible for the
 * scheduling of the trigger.
 */
public abstract class OptionScheduledTriggerBase extends MaintenanceTriggerBase {

	/**
	 * Returns the option that triggered the current job from the option index.
	 */
	protected <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
		ServerOptionIndex optionIndex = storageLayer.openGlobalIndex(ServerOptionIndex.class, null);

		// The job parameter holds the option name and selector, so a job without a parameter was
		// not scheduled by an option.
		CCSMAssert.isTrue(jobDescriptor.getParameter() != null, "Trigger was not scheduled by an option!");

		Pair<String, String> optionNameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(jobDescriptor.getParameter());

		// The option is looked up under the "server" scope in the global option index opened
		// above.
		T option = ServerOptionRegistry.getInstance().getOption("server", optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), optionClass, optionIndex);
		// A parameter that names no existing option of the requested class is rejected here.
		CCSMAssert.isTrue(option != null, "Triggering option not found!");

		return option;
	}

}
