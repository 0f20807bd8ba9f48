package org.solmerio.engine.service.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.MelnevoInstallationUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.cassandra.CassandraStorageSystemManager;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystemProvider;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Configuration for database.
 */
public class DatabaseConfiguration {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The type of the database.
	 */
	public static enum EDatabaseType {
		/** In-memory implementation without persistence. */
		MEMORY("In-memory implementation without persistence.", false) {
			/** {@inheritDoc} */
			@Override
			public IStorageSystemProvider createStorageSystemProvider(
					DatabaseConfiguration configuration,
					ILockProvider ignoredLockProvider) {

				// Configuration and lock provider are ignored; nothing survives a restart.
				return new InMemoryStorageSystemProvider();
			}
		},

		/** LevelDB using native libraries. */
		LEVELDB("LevelDB using native libraries.", true) {
			/** {@inheritDoc} */
			@Override
			public IStorageSystemProvider createStorageSystemProvider(
					DatabaseConfiguration configuration,
					ILockProvider ignoredLockProvider) throws StorageException {

				// Only the directory and cache size are used; the lock provider is ignored.
				return new LevelDBStorageSystemProvider(
						configuration.getStorageDirectory(),
						configuration.getCacheSizeMB());
			}
		},

		/** RocksDB using native libraries. */
		ROCKSDB("RocksDB using native libraries.", true) {
			/** {@inheritDoc} */
			@Override
			public IStorageSystemProvider createStorageSystemProvider(
					DatabaseConfiguration configuration,
					ILockProvider ignoredLockProvider) throws StorageException {

				// A missing native library surfaces as UnsatisfiedLinkError during construction.
				// It is logged, printed to standard error and rethrown as a RuntimeException with
				// a message about the Visual Studio runtime.
				try {
					return new RocksDBStorageSystemProvider(
							configuration.getStorageDirectory(),
							configuration.getCacheSizeMB(),
							configuration.detailSettings);
				} catch (UnsatisfiedLinkError e) {
					String errorMessage = SystemUtils
							.getVisualStudioRuntimeErrorMessage("RocksDB");
					LOGGER.error(errorMessage, e);
					System.err.println(errorMessage);
					throw new RuntimeException(errorMessage, e);
				}
			}
		},

		/** Cassandra on localhost or a remote server. */
		CASSANDRA("Cassandra on localhost/remote server", false) {
			/** {@inheritDoc} */
			@Override
			public IStorageSystemProvider createStorageSystemProvider(
					DatabaseConfiguration configuration,
					ILockProvider lockProvider) throws StorageException {

				// Only Cassandra uses the lock provider; all its other settings come from the
				// Cassandra configuration read in readFromProperties.
				CassandraConfiguration cassandraConfiguration = configuration
						.getCassandraConfiguration();
				return new CassandraStorageSystemManager(
						cassandraConfiguration.getHost(),
						cassandraConfiguration.getKeyspace(),
						cassandraConfiguration.getUsername(),
						cassandraConfiguration.getPassword(), lockProvider,
						cassandraConfiguration.getTimestampGenerator(),
						cassandraConfiguration.getReplicationFactor(),
						cassandraConfiguration.getReadConsistency(),
						cassandraConfiguration.getWriteConsistency());
			}
		};

		/** The description for the setting. */
		private final String description;

		/** Whether the database uses disk IO in the local file system. */
		private final boolean localDiskBased;

		/** Constructor */
		private EDatabaseType(String description, boolean localDiskBased) {
			this.description = description;
			this.localDiskBased = localDiskBased;
		}

		/** Returns the description for the setting. */
		public String getDescription() {
			return description;
		}

		/**
		 * Returns whether the database uses disk IO in the local file system.
		 */
		public boolean isLocalDiskBased() {
			return localDiskBased;
		}

		/** Creates the storage system provider for this database type. */
		public abstract IStorageSystemProvider createStorageSystemProvider(
				DatabaseConfiguration configuration,
				ILockProvider lockProvider) throws StorageException;
	}

	/** Configuration property that controls the database type. */
	private static final String DATABASE_KEY = "database.type";

	/**
	 * Configuration property for the directory of the file system : {@value}.
	 */
	private static final String STORAGE_DIRECTORY_KEY = "database.directory";

	/** Default directory of the file system : {@value}. */
	private static final String DEFAULT_STORAGE_DIRECTORY = "storage";

	/** Default database. */
	private static final String DEFAULT_DATABASE = EDatabaseType.MEMORY.name();

	/** Parameter for cache size. */
	private static final String CACHE_SIZE_KEY = "database.cache-size";

	/** cache size default value in MB. */
	private static final String DEFAULT_CACHE_SIZE = "512";

	/** Prefix to collect storage parameters passed as details. */
	private static final String DETAILS_PREFIX = "database.details.";

	/** Cassandra configuration settings. */
	private final CassandraConfiguration cassandraConfiguration = new CassandraConfiguration();

	/** Cache size in megabytes as configured. */
	private int cacheSizeMB;

	/** Type of database configured. */
	private EDatabaseType databaseType;

	/** Storage directory as configured. */
	private File storageDirectory;

	/** Storage details. */
	private final Map<String, String> detailSettings = new HashMap<>();

	/** Parses the configuration from the properties file. */
	void readFromProperties(Properties properties)
			throws ConfigurationException {
		// The type name is matched case-insensitively and defaults to memory. An unknown name
		// throws IllegalArgumentException listing the valid names in lower case, rather than
		// ConfigurationException.
		String databaseTypeName = properties.getProperty(DATABASE_KEY,
				DEFAULT_DATABASE);
		databaseType = EnumUtils.valueOfIgnoreCase(EDatabaseType.class,
				databaseTypeName);
		if (databaseType == null) {
			throw new IllegalArgumentException(
					"Invalid database type: " + databaseTypeName
							+ ". Valid database types are "
							+ StringUtils.concat(EDatabaseType.values(), ", ")
									.toLowerCase());
		}

		// The default directory is resolved relative to the installation. An explicitly configured
		// relative path is instead made absolute against the process working directory.
		String absolutePath = MelnevoInstallationUtils
				.locateFile(DEFAULT_STORAGE_DIRECTORY).getAbsolutePath();
		storageDirectory = new File(
				properties.getProperty(STORAGE_DIRECTORY_KEY, absolutePath))
						.getAbsoluteFile();

		// Cache size defaults to 512 MB when the key is absent.
		cacheSizeMB = ServerConfiguration.extractIntegerParameter(properties,
				CACHE_SIZE_KEY, DEFAULT_CACHE_SIZE);

		// Cassandra settings are read for every database type, so they may hold unused or null
		// values when another type is configured.
		cassandraConfiguration.readFromProperties(properties);

		// Each key with the details prefix becomes a detail with the prefix removed; for example
		// "database.details.max_open_files=100" yields "max_open_files" mapped to "100". Only
		// RocksDB receives these settings.
		properties.stringPropertyNames().stream()
				.filter(key -> key.startsWith(DETAILS_PREFIX))
				.forEach(key -> detailSettings.put(
						StringUtils.stripPrefix(key, DETAILS_PREFIX),
						properties.getProperty(key)));
	}

	/** Logs config settings. */
	void logConfigSettings() {
		EDatabaseType dbType = getDatabaseType();

		LOGGER.info("Using storage: '" + dbType.getDescription() + "'");
		// Only the memory type has no directory to report; all other types log it, even those that
		// do not use it.
		if (EDatabaseType.MEMORY != dbType) {
			LOGGER.info("Using storage directory: '"
					+ getStorageDirectory().getAbsolutePath() + "'");
		}
		LOGGER.info("Using cache size of " + getCacheSizeMB() + "MB");
	}

	/** Returns the cache size in megabytes. */
	public int getCacheSizeMB() {
		return cacheSizeMB;
	}

	/** Returns the database type. */
	public EDatabaseType getDatabaseType() {
		return databaseType;
	}

	/**
	 * Returns the directory in which all data of the server that does not
	 * belong to single projects (e.g. global users database) is stored.
	 */
	public File getStorageDirectory() {
		return storageDirectory;
	}

	/**
	 * Returns the Cassandra configuration. May contain non-sensible, null
	 * values, if Cassandra is not the configured database.
	 */
	public CassandraConfiguration getCassandraConfiguration() {
		return cassandraConfiguration;
	}

	/**
	 * Returns true if the CassandraConfiguration should be used.
	 */
	public boolean isCassandraConfigurationUsed() {
		return getDatabaseType() == EDatabaseType.CASSANDRA;
	}

}
