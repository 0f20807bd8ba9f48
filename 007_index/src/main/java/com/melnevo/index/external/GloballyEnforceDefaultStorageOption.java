/*
 * Option in the external-uploads category that holds one boolean flag for enforcing a global
 * default storage backend. validate ignores its arguments and returns null for every input.
 */
package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Ensures that each project cannot select a storage backend but uses the globally configured default instead. */
@ExportToTypeScript
@OptionCategory(category = EOptionCategory.EXTERNAL_UPLOADS, orderingHint = 1000000)
public class GloballyEnforceDefaultStorageOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_NAME = "enforce-global-default-storage";

	public static final String OPTION_DESCRIPTION = "If this is enabled, the global default storage backend configured is enforced on all projects.";

	/**
	 * Defaults to true, so the flag is on unless a configuration sets it to false.
	 */
	@JsonProperty("enforceDefaultGlobally")
	public boolean enforceDefaultGlobally = true;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Performs no check and reads neither the storage info nor the instance configuration.
		return null;
	}
}
