package org.solmerio.engine.core.driver;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Locates files of the installation. The installation directory is given by the system property
 * {@value #INSTALLATION_DIRECTORY_PROPERTY}; without it, relative paths are resolved against the
 * working directory.
 */
public class MelnevoInstallationUtils {

	/** System property that holds the installation directory. */
	public static final String INSTALLATION_DIRECTORY_PROPERTY = "com.melnevo.installation-dir";

	/** Name of the directory (below the installation directory) that holds the configuration. */
	private static final String CONFIG_DIRECTORY_NAME = "config";

	/** Returns the installation directory, if one is set. */
	public static Optional<Path> getInstallationDirectory() {
		String directory = System.getProperty(INSTALLATION_DIRECTORY_PROPERTY);
		if (StringUtils.isEmpty(directory)) {
			return Optional.empty();
		}
		return Optional.of(Paths.get(directory));
	}

	/**
	 * Returns the file for the given path. Absolute paths are returned as they are; relative paths
	 * are resolved against the installation directory (or the working directory if none is set).
	 * The file need not exist.
	 */
	public static File locateFile(String path) {
		File file = new File(path);
		if (file.isAbsolute()) {
			return file;
		}
		return getInstallationDirectory().map(directory -> directory.resolve(path).toFile()).orElse(file);
	}

	/** Returns the directory that holds the configuration files. */
	public static Path getConfigDir() {
		return locateFile(CONFIG_DIRECTORY_NAME).toPath();
	}

	/** Returns the file with the given name in the configuration directory. The file need not exist. */
	public static File locateConfigFile(String filename) {
		return getConfigDir().resolve(filename).toFile();
	}
}
