package org.solmerio.engine.core.driver;

import java.io.File;

import org.apache.logging.log4j.core.config.Configurator;

/**
 * Helpers for programs started from the command line.
 */
public class DriverUtils {

	/** Name of the log configuration file looked up in the configuration directory. */
	private static final String LOG_CONFIG_FILE_NAME = "log4j2.xml";

	/** System property by which log4j is given a configuration file. */
	private static final String LOG_CONFIG_PROPERTY = "log4j.configurationFile";

	/**
	 * Initializes logging: unless a log configuration is given by system property, the file
	 * {@value #LOG_CONFIG_FILE_NAME} of the configuration directory is used if it exists;
	 * otherwise log4j's default configuration stays in place.
	 */
	public static void initLogger() {
		if (System.getProperty(LOG_CONFIG_PROPERTY) != null) {
			return;
		}
		File configFile = MelnevoInstallationUtils.locateConfigFile(LOG_CONFIG_FILE_NAME);
		if (configFile.canRead()) {
			Configurator.initialize(null, configFile.getAbsolutePath());
		}
	}
}
