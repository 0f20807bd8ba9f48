package org.solmerio.engine.service.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.run.InstanceConfiguration;

/**
 * The configuration of a server process, read from a properties file: the
 * HTTP(S) settings of the service server, the number of workers, the database
 * and the distribution layer.
 */
public class ServerConfiguration {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Key of the HTTP port (0 disables HTTP). */
	private static final String HTTP_PORT_KEY = "server.port";

	/** Default HTTP port. */
	private static final String DEFAULT_HTTP_PORT = "8080";

	/** Key of the HTTPS port (0 disables HTTPS). */
	private static final String HTTPS_PORT_KEY = "https.port";

	/** Key of the path of the key store holding the HTTPS certificate. */
	private static final String KEY_STORE_PATH_KEY = "https.keystore-path";

	/** Key of the password of the key store. */
	private static final String KEY_STORE_PASSWORD_KEY = "https.keystore-password";

	/** Key of the alias of the HTTPS certificate in the key store. */
	private static final String CERTIFICATE_ALIAS_KEY = "https.certificate-alias";

	/** Key of the host name the server binds to. */
	private static final String BIND_HOSTNAME_KEY = "server.bind-hostname";

	/** Key of the URL prefix of all services. */
	private static final String URL_PREFIX_KEY = "server.urlprefix";

	/** Key of the number of workers. */
	private static final String NUM_WORKERS_KEY = "engine.workers";

	/** Default number of workers. */
	private static final String DEFAULT_NUM_WORKERS = "2";

	/** Key of the minimal level of service calls that are logged. */
	private static final String SERVICE_LOG_LEVEL_KEY = "servicelog.loglevel";

	/** Key of the flag whether user names are included in the service log. */
	private static final String SERVICE_LOG_INCLUDE_USERS_KEY = "servicelog.include-users";

	/** Key of the name of this instance. */
	private static final String INSTANCE_NAME_KEY = "instance.name";

	/** Key of the directory holding custom checks. */
	private static final String CUSTOM_CHECKS_DIRECTORY_KEY = "custom-checks.dir";

	/** Default directory holding custom checks. */
	private static final String DEFAULT_CUSTOM_CHECKS_DIRECTORY = "custom-checks";

	/** The HTTP port (0 if HTTP is disabled). */
	private int httpPort;

	/** The HTTPS port (0 if HTTPS is disabled). */
	private int httpsPort;

	/** The path of the key store holding the HTTPS certificate. */
	private String keyStorePath;

	/** The password of the key store. */
	private String keyStorePassword;

	/** The alias of the HTTPS certificate in the key store. */
	private String certificateAlias;

	/** The host name the server binds to; <code>null</code> binds to all interfaces. */
	private String bindHostname;

	/** The URL prefix of all services, without leading or trailing slash. */
	private String urlPrefix;

	/** The number of workers. */
	private int numWorkers;

	/** The minimal level of service calls that are logged. */
	private ELogLevel serviceLogLevel;

	/** Whether user names are included in the service log. */
	private boolean serviceLogIncludeUsers;

	/** The name of this instance, may be <code>null</code>. */
	private String instanceName;

	/** The directory holding custom checks. */
	private File customChecksDirectory;

	/** The database configuration. */
	private final DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration();

	/** The distribution layer configuration. */
	private final DistributionConfiguration distributionConfiguration = new DistributionConfiguration();

	/** Constructor. Use the factory methods. */
	private ServerConfiguration() {
		// use the factory methods
	}

	/** Returns the configuration with all default values. */
	public static ServerConfiguration defaultConfiguration() throws ConfigurationException {
		return fromProperties(new Properties());
	}

	/** Reads the configuration from the given properties file. */
	public static ServerConfiguration loadFromPropertiesFile(File file) throws IOException, ConfigurationException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return fromProperties(properties);
	}

	/** Reads the configuration from the given properties. */
	private static ServerConfiguration fromProperties(Properties properties) throws ConfigurationException {
		ServerConfiguration configuration = new ServerConfiguration();
		configuration.readFromProperties(properties);
		return configuration;
	}

	/** Reads all settings from the given properties. */
	private void readFromProperties(Properties properties) throws ConfigurationException {
		httpPort = extractIntegerParameter(properties, HTTP_PORT_KEY, DEFAULT_HTTP_PORT);
		httpsPort = extractIntegerParameter(properties, HTTPS_PORT_KEY, "0");
		keyStorePath = properties.getProperty(KEY_STORE_PATH_KEY);
		keyStorePassword = properties.getProperty(KEY_STORE_PASSWORD_KEY, "");
		certificateAlias = properties.getProperty(CERTIFICATE_ALIAS_KEY);
		if (isHttpsConfigured() && keyStorePath == null) {
			throw new ConfigurationException("HTTPS port given but no key store (" + KEY_STORE_PATH_KEY + ")");
		}
		if (!isHttpConfigured() && !isHttpsConfigured()) {
			throw new ConfigurationException("Neither an HTTP nor an HTTPS port is configured.");
		}
		bindHostname = properties.getProperty(BIND_HOSTNAME_KEY);
		urlPrefix = stripSlashes(properties.getProperty(URL_PREFIX_KEY, ""));
		numWorkers = extractIntegerParameter(properties, NUM_WORKERS_KEY, DEFAULT_NUM_WORKERS);

		String logLevel = properties.getProperty(SERVICE_LOG_LEVEL_KEY, ELogLevel.INFO.name());
		try {
			serviceLogLevel = ELogLevel.valueOf(logLevel.trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Invalid service log level: " + logLevel, e);
		}
		serviceLogIncludeUsers = Boolean
				.parseBoolean(properties.getProperty(SERVICE_LOG_INCLUDE_USERS_KEY, "false"));
		instanceName = properties.getProperty(INSTANCE_NAME_KEY);
		customChecksDirectory = new File(
				properties.getProperty(CUSTOM_CHECKS_DIRECTORY_KEY, DEFAULT_CUSTOM_CHECKS_DIRECTORY))
						.getAbsoluteFile();

		databaseConfiguration.readFromProperties(properties);
		distributionConfiguration.readFromProperties(properties);
	}

	/** Removes leading and trailing slashes. */
	private static String stripSlashes(String path) {
		String result = path.trim();
		while (result.startsWith("/")) {
			result = result.substring(1);
		}
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/**
	 * Reads the integer stored under the given key (or the default value if
	 * there is none).
	 */
	public static int extractIntegerParameter(Properties properties, String key, String defaultValue)
			throws ConfigurationException {
		String value = properties.getProperty(key, defaultValue).trim();
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new ConfigurationException("Value of " + key + " must be an integer but was: " + value, e);
		}
	}

	/** Logs the most important settings. */
	public void logConfigSettings() {
		if (isHttpConfigured()) {
			LOGGER.info("Using HTTP port " + httpPort);
		}
		if (isHttpsConfigured()) {
			LOGGER.info("Using HTTPS port " + httpsPort + " with key store " + keyStorePath);
		}
		LOGGER.info("Using URL prefix '" + urlPrefix + "'");
		LOGGER.info("Using " + numWorkers + " workers");
		databaseConfiguration.logConfigSettings();
		distributionConfiguration.logConfigSettings();
	}

	/** Creates the settings handed to the workers. */
	public InstanceConfiguration toInstanceConfiguration() {
		return new InstanceConfiguration();
	}

	/** Loads the key store holding the HTTPS certificate. */
	public KeyStore loadHttpsKeyStore() throws IOException {
		try (InputStream in = new FileInputStream(keyStorePath)) {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(in, keyStorePassword.toCharArray());
			return keyStore;
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not load key store " + keyStorePath + ": " + e.getMessage(), e);
		}
	}

	/** Returns whether HTTP is enabled. */
	public boolean isHttpConfigured() {
		return httpPort > 0;
	}

	/** Returns whether HTTPS is enabled. */
	public boolean isHttpsConfigured() {
		return httpsPort > 0;
	}

	/** Returns the HTTP port (0 if HTTP is disabled). */
	public int getHttpPort() {
		return httpPort;
	}

	/** Returns the HTTPS port (0 if HTTPS is disabled). */
	public int getHttpsPort() {
		return httpsPort;
	}

	/** Returns the path of the key store holding the HTTPS certificate. */
	public String getKeyStorePath() {
		return keyStorePath;
	}

	/** Returns the password of the key store. */
	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	/** Returns the alias of the HTTPS certificate in the key store. */
	public String getCertificateAlias() {
		return certificateAlias;
	}

	/** Returns the host name the server binds to; <code>null</code> binds to all interfaces. */
	public String getBindHostname() {
		return bindHostname;
	}

	/** Returns the URL prefix of all services, without leading or trailing slash. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns the number of workers. */
	public int getNumWorkers() {
		return numWorkers;
	}

	/** Returns the minimal level of service calls that are logged. */
	public ELogLevel getServiceLogLevel() {
		return serviceLogLevel;
	}

	/** Returns whether user names are included in the service log. */
	public boolean isServiceLogIncludeUsers() {
		return serviceLogIncludeUsers;
	}

	/** Returns the name of this instance, may be <code>null</code>. */
	public String getInstanceName() {
		return instanceName;
	}

	/** Returns the directory holding custom checks. */
	public File getCustomChecksDirectory() {
		return customChecksDirectory;
	}

	/** Returns the database configuration. */
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}

	/** Returns the distribution layer configuration. */
	public DistributionConfiguration getDistributionConfiguration() {
		return distributionConfiguration;
	}
}
