package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.MetricThresholdConfigurationLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;

/**
 * Registry of the loaders for files given at server start (e.g. project
 * configurations or backups), by file extension.
 */
public class FileLoaderRegistry {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The class of the loader for backup files. It is looked up by name, so that the registry does not depend on the
	 * backup reader at compile time.
	 */
	private static final String BACKUP_FILE_LOADER_CLASS = "com.melnevo.index.fileloaders.MelnevoBackupFileLoader";

	/** The name of the constant holding the file extension of a loader class. */
	private static final String EXTENSION_FIELD = "EXTENSION";

	/** The singleton instance. */
	private static final FileLoaderRegistry INSTANCE = new FileLoaderRegistry();

	/** The loaders by lower-case file extension. */
	private final Map<String, IFileLoader> loadersByExtension = new HashMap<>();

	/** Constructor registering the known loaders. */
	private FileLoaderRegistry() {
		loadersByExtension.put(ProjectFileLoader.EXTENSION, new ProjectFileLoader());
		registerByClassName(BACKUP_FILE_LOADER_CLASS);
		loadersByExtension.put(AnalysisProfileLoader.EXTENSION, new AnalysisProfileLoader());
		loadersByExtension.put(MetricThresholdConfigurationLoader.EXTENSION, new MetricThresholdConfigurationLoader());
	}

	/**
	 * Registers the loader of the given class (with public no-argument constructor) under the extension in its
	 * constant {@value #EXTENSION_FIELD}. If the class is not available, an error is logged and its files are not
	 * supported.
	 */
	private void registerByClassName(String loaderClassName) {
		try {
			Class<? extends IFileLoader> loaderClass = Class.forName(loaderClassName).asSubclass(IFileLoader.class);
			String extension = (String) loaderClass.getField(EXTENSION_FIELD).get(null);
			loadersByExtension.put(extension, loaderClass.getConstructor().newInstance());
		} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
			LOGGER.error("File loader " + loaderClassName + " is not available: " + e);
		}
	}

	/** Returns the singleton instance. */
	public static FileLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the loader for the file (by its extension). If there is none, an
	 * error is logged and <code>null</code> is returned.
	 */
	public synchronized IFileLoader getFileLoader(File file, Logger logger) {
		String name = file.getName();
		int dotIndex = name.lastIndexOf('.');
		IFileLoader loader = null;
		if (dotIndex >= 0) {
			loader = loadersByExtension.get(name.substring(dotIndex + 1).toLowerCase());
		}
		if (loader == null) {
			logger.error("Unknown type of file " + file + ". Supported extensions are " + loadersByExtension.keySet());
		}
		return loader;
	}
}
