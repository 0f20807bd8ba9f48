package com.melnevo.commons;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Locates files of the Melnevo installation. The installation directory is given by the environment variable
 * {@value #MELNEVO_HOME_VARIABLE}; without it, files are looked up relative to the working directory.
 */
public class MelnevoInstallationUtils {

	/** Environment variable holding the installation directory. */
	public static final String MELNEVO_HOME_VARIABLE = "MELNEVO_HOME";

	/** Name of the configuration directory within the installation. */
	private static final String CONFIG_DIRECTORY = "config";

	/** Returns the installation directory, if one is configured. */
	public static Optional<Path> getInstallationDirectory() {
		String home = System.getenv(MELNEVO_HOME_VARIABLE);
		if (home == null || home.trim().isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(Paths.get(home.trim()));
	}

	/**
	 * Returns the file at the given path relative to the installation directory (or to the working directory if no
	 * installation directory is configured). Absolute paths are returned as they are. The file need not exist.
	 */
	public static File locateFile(String relativePath) {
		File file = new File(relativePath);
		if (file.isAbsolute()) {
			return file;
		}
		return getInstallationDirectory().map(directory -> directory.resolve(relativePath).toFile()).orElse(file);
	}

	/** Returns the configuration directory of the installation. */
	public static Path getConfigDir() {
		return locateFile(CONFIG_DIRECTORY).toPath();
	}

	/** Returns the file with the given name in the configuration directory, if it exists there. */
	public static Optional<File> locateConfigFile(String fileName) {
		File file = getConfigDir().resolve(fileName).toFile();
		if (!file.exists()) {
			return Optional.empty();
		}
		return Optional.of(file);
	}
}
