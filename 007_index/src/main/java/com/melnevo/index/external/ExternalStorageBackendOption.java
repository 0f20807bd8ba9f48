/*
 * Option in the external-uploads category that holds one nullable string naming a default storage
 * backend. validate ignores its arguments and returns null for every input.
 */
package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Holds the default storage backend for all projects if none is given per project. */
@ExportToTypeScript
@OptionCategory(category = EOptionCategory.EXTERNAL_UPLOADS, orderingHint = 1000000)
public class ExternalStorageBackendOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_NAME = "default-external-storage-backend";

	public static final String OPTION_DESCRIPTION = "Storage backend for external analysis reports";

	/**
	 * Starts as null until a value is deserialized or assigned.
	 */
	@JsonProperty("defaultExternalStorageBackend")
	public @Nullable String defaultExternalStorageBackend = null;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Performs no check and reads neither the storage info nor the instance configuration.
		return null;
	}
}
