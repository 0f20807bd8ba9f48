/*
 * Holds a newline-separated whitelist of directories and checks whether a requested path lies
 * inside one of them. The raw string is parsed on first use into normalized Path entries, which
 * are cached in a transient field and shared by validate, the two access checks and isAccessible.
 * A requested path is resolved with toRealPath, so symbolic links and ".." segments are followed
 * before comparison, and each whitelist entry is resolved the same way when it exists. When the
 * development-mode feature toggle is on, both access checks accept every path.
 */
package org.solmerio.engine.index.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An option that whitelists directories for recursive reading from the Melnevo
 * global options. This option is required for using the file system connectors.
 */
@OptionCategory(category = EOptionCategory.SERVER, orderingHint = 1500)
public class FileSystemAccessOption
		implements IOption{

	private static final long serialVersionUID = 1L;

	/** The option name shown as configuration label. */
	public static final String OPTION_NAME = "file-system-access";

	/** The option description shown as configuration label. */
	public static final String OPTION_DESCRIPTION = "File System Access Whitelist";

	 /** The newline separated list of unspecific {@link Path}'s recursively accessible */
	@JsonProperty("accessibleFilepaths")
	@AMultilineOption
	@AOptionFieldDescription(description = "The absolute paths of all directories where file system connectors should be granted recursive read access (one path per line). To avoid potential security problems, this is a required setting for using file system connectors.")
	private String accessibleFilepaths = "";

	/** The list of {@link Path}'s that can be accessed, extracted from the option */
	private transient List<Path> accessibleFilepathsList = null;

	@Override
	public String validate() {
		// Every entry is tried, so the message lists all failing paths rather than stopping at the
		// first one.
		List<String> invalidPaths = new ArrayList<>();
		for (Path path : getAccessibleFilepaths()) {
			try {
				// The resolved path is discarded; the call only tests that the path exists and can
				// be resolved, since toRealPath throws IOException otherwise.
				path.toRealPath();
			} catch (IOException e) {
				invalidPaths.add(path.toString());
			}
		}
		// A null result means the option is valid.
		if (invalidPaths.isEmpty()) {
			return null;
		}
		return "Some paths could not be accessed. Please check if they really exist and Melnevo has the proper access rights: "
				+ StringUtils.concat(invalidPaths, ", ") + ".";
	}

	/**
	 * @return the {@link Path}'s which are accessible as they are stated in the
	 *         configuration.
	 */
	public List<Path> getAccessibleFilepaths() {
		// The list is built once from the string present at first call and reused afterwards.
		if (accessibleFilepathsList == null) {
			accessibleFilepathsList = extractAccessibleFilePathsList(accessibleFilepaths);
		}

		return accessibleFilepathsList;
	}

	private static List<Path> extractAccessibleFilePathsList(String accessibleFilepaths) {
		// Each line is trimmed and normalized, so " /data/./a/../b " becomes /data/b.
		return StringUtils.splitLinesAsList(accessibleFilepaths).stream().map(String::trim).map(Paths::get)
				.map(Path::normalize).collect(Collectors.toList());
	}

	public void validateConnectorAccess(Path path) throws ConnectorValidationException {
		try {
			if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
				return;
			}
			// An empty whitelist gets its own message instead of the per-path one.
			if (getAccessibleFilepaths().isEmpty()) {
				throw new ConnectorValidationException(
						"No paths on the file system are whitelisted for access (under 'File System Access Whitelist' "
								+ "in the Melnevo global server settings). Please contact your Melnevo instance administrator.");
			} else if (!isAccessible(path)) {
				throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
			}
		} catch (IOException e) {
			// A path that does not exist or cannot be resolved makes toRealPath throw IOException,
			// which is reported as a whitelist violation.
			throw new ConnectorValidationException(createInvalidAccessErrorMessage(path));
		}
	}

	/**
	 * Unlike the connector check, an IOException from resolving the path reaches the caller here.
	 */
	public void validateRepositoryAccess(Path path) throws RepositoryException, IOException {
		if (!isAccessible(path)) {
			throw new RepositoryException(createInvalidAccessErrorMessage(path));
		}
	}

	private static String createInvalidAccessErrorMessage(Path path) {
		return "The path '" + path.normalize() + "' is not whitelisted for file system access (under '"
				+ OPTION_DESCRIPTION + "' in the Melnevo global server settings). Please contact your Melnevo instance administrator. ";
	}

	private boolean isAccessible(Path path) throws IOException {
		if (EFeatureToggle.ENABLE_DEV_MODE.isEnabled()) {
			return true;
		}

		// Resolving first means that with a whitelist entry /data, the path /data/../etc/x becomes
		// /etc/x and is rejected.
		Path pathToCheck = path.toRealPath().normalize();
		// Path.startsWith compares whole name elements, so /data covers /data/x but not /database.
		return getAccessibleFilepaths().stream()
				.anyMatch(entry -> pathToCheck.startsWith(toRealPathOrSelf(entry)));
	}

	private static Path toRealPathOrSelf(Path path) {
		try {
			// Entries that cannot be resolved are compared as written, so a missing directory
			// never throws here.
			return path.toRealPath();
		} catch (IOException e) {
			return path;
		}
	}

	/** Returns the {@link FileSystemAccessOption}. */
	public static FileSystemAccessOption getOption(ServerOptionIndex serverOptionIndex) throws StorageException {
		// With no stored option a fresh instance with an empty whitelist is returned, so callers
		// never receive null.
		return Optional.ofNullable(ServerOptionRegistry.getInstance().getServerOption(OPTION_NAME,
				FileSystemAccessOption.class, serverOptionIndex)).orElse(new FileSystemAccessOption());
	}

}
