package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This option holds the Melnevo working directory
 */
@OptionCategory(category = EOptionCategory.SERVER, orderingHint = 500)
public class MelnevoWorkingDirectoryOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The option name shown as configuration label. */
	public static final String OPTION_NAME = "ts.working.directory";

	/** The option description shown as configuration label. */
	public static final String OPTION_DESCRIPTION = "Melnevo Working Directory";

	/** The working directory */
	@JsonProperty("workingDirectory")
	@AOptionFieldDescription(description = "Full path of the melnevo working directory")
	public String workingDirectory = "";

	/**
	 * Any value is accepted. The directory is not checked for existence or access rights.
	 */
	@Override
	public String validate() {
		return null;
	}

	/** Get the working directory */
	public static String getWorkingDirectory(StorageLayer storageLayer) throws StorageException {
		// The default is "melnevo-tmp" under the system temp directory, for example
		// /tmp/melnevo-tmp when the temp directory is /tmp.
		return getWorkingDirectory(storageLayer, new File(FileSystemUtils.getTmpDir(), "melnevo-tmp").getAbsolutePath());
	}

	/**
	 * Get the working directory from the server options in the global storage system of the given (raw) storage
	 * system provider, or the same default as {@link #getWorkingDirectory(StorageLayer)} if none is configured.
	 */
	public static String getWorkingDirectory(IStorageSystemProvider storageSystemProvider) throws StorageException {
		SchemaAwareStorageSystem globalStorageSystem = new SchemaAwareStorageSystem(
				storageSystemProvider.openStorageSystem(StorageLayer.GLOBAL_PARTITION));
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class, null);
		MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_NAME, MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		if (StringUtils.isEmpty(workingDirectoryOption.workingDirectory)) {
			return new File(FileSystemUtils.getTmpDir(), "melnevo-tmp").getAbsolutePath();
		}
		return workingDirectoryOption.workingDirectory;
	}

	/** Get the working directory, or the given default value if none is configured */
	public static String getWorkingDirectory(StorageLayer storageLayer, String defaultValue) throws StorageException {
		ServerOptionIndex serverOptionIndex = storageLayer.openGlobalIndex(ServerOptionIndex.class, null);
		MelnevoWorkingDirectoryOption workingDirectoryOption = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME, MelnevoWorkingDirectoryOption.class, serverOptionIndex);
		// A null or empty configured directory counts as unset and yields the default.
		if (StringUtils.isEmpty(workingDirectoryOption.workingDirectory)) {
			return defaultValue;
		}
		return workingDirectoryOption.workingDirectory;
	}

}
