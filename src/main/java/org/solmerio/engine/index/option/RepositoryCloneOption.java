package org.solmerio.engine.index.option;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The directory in which repositories are cloned. Without a setting, a directory in the temporary
 * directory is used.
 */
@OptionCategory(category = EOptionCategory.SERVER)
public class RepositoryCloneOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "repository.clone-directory";

	/** The name of the default directory in the temporary directory. */
	private static final String DEFAULT_DIRECTORY_NAME = "repositories";

	/** The clone directory, or empty for the default. */
	@JsonProperty("cloneDirectory")
	@AOptionFieldDescription(description = "Directory for cloned repositories (empty for a directory in the temporary directory)")
	public String cloneDirectory = "";

	/** Returns the directory in which repositories are cloned. */
	public static Path getRepositoryCloneDirectory(ServerOptionIndex serverOptionIndex) throws StorageException {
		RepositoryCloneOption option = ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				RepositoryCloneOption.class, serverOptionIndex);
		if (option == null || StringUtils.isEmpty(option.cloneDirectory)) {
			return FileSystemUtils.getTmpDir().toPath().resolve(DEFAULT_DIRECTORY_NAME);
		}
		return Paths.get(option.cloneDirectory);
	}
}
