/*
 * Boots a server instance from a properties configuration. It can replace the JVM-wide TLS trust
 * setup, installs and tests encryption keys, loads the configuration, builds the lock provider and
 * message broker, and wraps a raw storage provider in a StorageLayer. It then prepares the global
 * storage, starts the worker cluster and service server, and loads any requested files. doRun
 * drives these steps in a fixed order and exits with status 1 on the checked exceptions it
 * catches. The storageLayer, lockProvider and messageBroker fields are shared by later steps and
 * by the shutdown hook. The option setters fill configFile and startupFiles, which doRun reads.
 */
package com.melnevo.index;

import com.hazelcast.core.HazelcastInstance;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.rest.HttpClientUtils;
import com.melnevo.core.rest.RestClientUtils;
import com.melnevo.core.tfs.MelnevoTfsConnectionAdvisor;
import com.melnevo.index.backup.snapshot.StorageSnapshotBackupUtils;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.backup.write.BackupWritingParameters;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.templates.DashboardTemplateIndex;
import com.melnevo.index.distribution.HazelcastFactory;
import com.melnevo.index.distribution.HazelcastLockProvider;
import com.melnevo.index.distribution.HazelcastMessageBroker;
import com.melnevo.index.utils.ClockDriftDetector;
import com.melnevo.index.utils.StorageSystemPerformanceInfoFragment;
import com.melnevo.index.utils.MelnevoSystemInfoFragment;

import eu.galriro.check.framework.core.registry.CheckRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.MelnevoInstallationUtils;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.EStartableComponent;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.run.ProcessIdManager;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.index.run.worker.WorkerCluster;
import org.solmerio.engine.index.system_info.JavaSystemInfoFragment;
import org.solmerio.engine.index.system_info.SystemInfoCollector;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.monitoring.MonitoringToggle;
import org.solmerio.engine.persistence.store.monitoring.OperationMonitor;
import org.solmerio.engine.persistence.store.monitoring.StorageSystemMonitor;
import org.solmerio.engine.service.ServerStartFailedException;
import org.solmerio.engine.service.ServiceServer;
import org.solmerio.engine.service.config.ConfigurationException;
import org.solmerio.engine.service.config.DatabaseConfiguration;
import org.solmerio.engine.service.config.DistributionConfiguration;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.fileloader.IFileLoader;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.net.TrustAllCertificatesManager;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Takes a configuration file and prepares a Melnevo instance accordingly.
 * <p>
 * This first initializes the storage system. The components are started, after the storage system
 * is ready.
 */
public class MelnevoStarter extends SolmeRioRunnableBase {

	/** The file in which the Melnevo encryption key is stored. */
	private static final String CRYPTO_FILE = "melnevo.key";

	/** Message for when {@link #setupCryptoKeys()} fails (most likely due to unlimited jurisdiction policy). */
	private static final String CRYPTO_FAILED_MESSAGE = "Testing cryptography failed. "
			+ "Most likely your JVM does not support the Unlimited Strength Jurisdiction Policy. "
			+ "Please see the user guide for details and install a recent version of Java. \n"
			+ "Current version used: ";

	/**
	 * The location inside the resource jars where the default dashboard template is located.
	 */
	private static final String DEFAULT_DASHBOARD_TEMPLATE = "dashboard-templates/Overview Dashboard.tstemplate";

	/** The default config file locations. */
	private static final String[] DEFAULT_CONFIG_FILE_LOCATIONS = new String[] { "config/melnevo.properties",
			"melnevo-config.properties" };

	/**
	 * Whether to disable SSL certificate validation completely.
	 */
	private static final boolean DISABLE_SSL_CERTIFICATE_VALIDATION_COMPLETELY = Boolean.getBoolean(
			"com.melnevo.disable-ssl-certificate-validation");

	/** System property that holds the location of a storage snapshot backup to load on startup. */
	private static final String SNAPSHOT_LOAD_LOCATION_PARAMETER = "com.melnevo.snapshot-backup.load-location";

	/** Logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The file to start melnevo with. May be <code>null</code>. */
	private File configFile;

	/** Files to load on startup. */
	private final List<File> startupFiles = new ArrayList<>();

	/**
	 * Encapsulates the storage system.
	 */
	private StorageLayer storageLayer;
	/**
	 * Used to acquire distributed locks.
	 */
	private ILockProvider lockProvider;
	/**
	 * Used to distribute messages between JVMs.
	 */
	private IMessageBroker messageBroker;

	/** {@inheritDoc} */
	@Override
	protected void doRun() {
		try {
			// This runs first, so every HTTPS or REST client created later in startup picks up the
			// replaced default SSL context.
			if (DISABLE_SSL_CERTIFICATE_VALIDATION_COMPLETELY) {
				disableCertificateValidationCompletely();
			}

			// Keys are installed and test-encrypted before any storage is opened, so a JVM that
			// cannot handle the key length fails here with a readable message and not in the
			// middle of a storage read.
			setupCryptoKeys();

			ServerConfiguration configuration = getConfiguration();
			configuration.logConfigSettings();

			CheckRegistry.getInstance().registerCheckDirectory(configuration.getCustomChecksDirectory());

			// This must come before the storage provider is built, because both the provider and
			// the StorageLayer take the lockProvider and messageBroker fields that this call
			// assigns.
			configureDistributionInfrastructure(configuration);

			DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
			IStorageSystemProvider rawStorageSystemProvider =
					databaseConfiguration.getDatabaseType().createStorageSystemProvider(
							databaseConfiguration, lockProvider
					);
			storageLayer = new StorageLayer(
					rawStorageSystemProvider,
					StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker,
					databaseConfiguration.getStorageDirectory()
			);

			// The hook reads the storageLayer field only when it runs. After the reassignment
			// below, it closes the raw provider reached through the monitored layer.
			addShutdownHook();

			// This has to run before initializeGlobalStorageSystem. That step saves the global
			// schema, and the snapshot check treats an existing schema as a non-empty database and
			// refuses to import.
			checkForStorageSnapshotLoad();

			initializeGlobalStorageSystem();

			// Monitoring is added only after schema setup, the version check and default loading,
			// so those startup writes are neither timed nor reported.
			storageLayer = installStorageMonitoring(storageLayer);

			InstanceIdOption.ensureIdPresent(storageLayer);

			// Worker cluster and service server both receive the storageLayer, which by now may be
			// the monitored decorator.
			createCoreComponents(configuration);

			// initialize clock drift detector before the system info collection is started
			ClockDriftDetector.setup(messageBroker);

			startSystemInfoCollection(configuration);

			// Startup files are loaded only after the core components run, so a failing file exits
			// the process with status 1 after the components have already started.
			loadStartupFiles(storageLayer);

			printStartupSuccessMessage(configuration);

		} catch (SolmeRioException | ConfigurationException | IOException | ServerStartFailedException e) {
			String message = "Error during startup: " + e.getMessage() + ". Terminating!";
			LOGGER.fatal(message, e);
			System.err.println(message);
			System.exit(1);
		}
	}

	/** Wraps the {@link StorageLayer} with a {@link StorageSystemMonitor} if so configured. */
	private static StorageLayer installStorageMonitoring(
			StorageLayer storageLayer) throws StorageException {
		// With monitoring off, the same layer object is returned unchanged and no performance
		// timer is started.
		if (!MonitoringToggle.ENABLE_STORAGE_MONITORING) {
			return storageLayer;
		}

		// When slow-operation reporting is off, the monitor still collects statistics for the
		// timer task. The Long.MAX_VALUE threshold together with the EMPTY reporter is used in
		// that case.
		long threshold = Long.MAX_VALUE;
		OperationMonitor.ISlowOperationReporter reporter = OperationMonitor.ISlowOperationReporter.EMPTY;
		if (MonitoringToggle.ENABLE_SLOW_OPERATION_REPORTING) {
			threshold = MonitoringToggle.SLOW_OPERATION_MONITORING_THRESHOLD_NANOS;
			// The new RuntimeException is passed only so the warning carries the caller's stack
			// trace. The runtime is shown in milliseconds, so 250000000 ns is logged as 250.0.
			reporter =
					(operation, storePath, runtimeNanos, affectedKeys) -> LOGGER.warn(
							"Slow operation monitoring has been enabled. The following stack-trace is not a bug, but the call location of the slow operation.\nOperation of type "
									+ operation + " on store " + storePath + " and " + affectedKeys + " keys took "
									+ (runtimeNanos / 1e6) + " milliseconds", new RuntimeException());
		}

		StorageSystemMonitor monitor = new StorageSystemMonitor(threshold, reporter);
		storageLayer = storageLayer.decorate(monitor);
		// The performance index is opened through the decorated layer, so the timer's own inserts
		// are monitored as well.
		startStorageSystemPerformanceDataCollection(storageLayer, monitor);
		return storageLayer;
	}

	/**
	 * Register a {@link TimerTask} that collects performance information from the monitor every 5 seconds and stores
	 * it in the system info index. This information may help to diagnose issues with the performance of the Melnevo
	 * server.
	 */
	private static void startStorageSystemPerformanceDataCollection(StorageLayer storageLayer,
			StorageSystemMonitor monitor) throws StorageException {
		SystemInfoIndex systemInfoIndex = storageLayer.openGlobalIndex(SystemInfoIndex.class);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				try {
					// reportAndResetAll clears the counters, so each stored fragment covers only
					// the roughly five seconds since the previous run.
					systemInfoIndex.insertFragment(new StorageSystemPerformanceInfoFragment(
							monitor.reportAndResetAll()
					));
				} catch (StorageException e) {
					// Errors are logged and swallowed, so one failed insert does not cancel later
					// runs.
					LOGGER.error("Error while collecting storage system performance data: " + e.getMessage(), e);
				}
			}
		};

		// A daemon timer thread will not keep the JVM alive. The first report comes 5000 ms after
		// startup and then one every 5000 ms at a fixed rate.
		new Timer("Storage monitoring", true).scheduleAtFixedRate(task, 5_000, 5_000);
	}

	/**
	 * If the property {@link #SNAPSHOT_LOAD_LOCATION_PARAMETER} is set and the database is empty, loads the snapshot
	 * file from this location.
	 */
	private void checkForStorageSnapshotLoad() throws StorageException {
		String snapshotLoadLocation = System.getProperty(SNAPSHOT_LOAD_LOCATION_PARAMETER);
		// If the property is unset or empty, nothing happens and startup continues normally.
		if (StringUtils.isEmpty(snapshotLoadLocation)) {
			return;
		}

		// The presence of a schema on the raw global storage is used as the test for a non-empty
		// database. In that case the snapshot is skipped and startup continues without an error.
		if (IndexSchema.hasSchema(storageLayer.openRawGlobalStorageSystem())) {
			LOGGER.error(
					"Attempting to load a snapshot backup in a non-empty database! Skipping snapshot import.");
			return;
		}

		LOGGER.warn(
				"Loading storage snapshot backup from " + snapshotLoadLocation
						+ ", which will take some time and delay start up of the server. "
						+ "The web UI and REST API will not be available until loading is completed "
						+ "(you will see another log message then).");

		try {
			StorageSnapshotBackupUtils.readSnapshotBackup(snapshotLoadLocation, storageLayer);
			LOGGER.warn("Loading of the storage snapshot backup completed. Will continue with normal operation.");
		} catch (IOException | StorageException e) {
			LOGGER.error("Failed to load snapshot backup: " + e.getMessage(), e);
			LOGGER.error("Terminating!");
			// A failed import ends the process here instead of throwing, so doRun's own handler is
			// bypassed.
			System.exit(1);
		}
	}

	private void initializeGlobalStorageSystem() throws StorageException, ConfigurationException {
		// The schema is written through the raw storage system, because the schema-aware system
		// opened next presumably needs that schema to exist.
		prepareGlobalSchema(storageLayer.openRawGlobalStorageSystem());
		SchemaAwareStorageSystem globalStorageSystem = storageLayer.openGlobalStorageSystem();
		// The version check runs before defaults are loaded, so a mismatching database gets a
		// backup dump and aborts startup without any writes from loadMelnevoDefaults.
		checkMelnevoVersion(globalStorageSystem, lockProvider);
		loadMelnevoDefaults(globalStorageSystem);
	}

	private void configureDistributionInfrastructure(ServerConfiguration configuration) {
		DistributionConfiguration distributionConfiguration = configuration.getDistributionConfiguration();
		// Both fields are always assigned as a pair from the same backend, local or Hazelcast, so
		// locks and messages use the same distribution layer.
		switch (distributionConfiguration.getLayer()) {
		case LOCAL:
			lockProvider = new LocalLockProvider();
			messageBroker = new LocalMessageBroker();
			break;
		case HAZELCAST:
			HazelcastInstance hazelcastInstance =
					HazelcastFactory.createHazelcastInstance(distributionConfiguration, LOGGER);
			lockProvider = new HazelcastLockProvider(hazelcastInstance);
			messageBroker = new HazelcastMessageBroker(hazelcastInstance);
			break;
		default:
			// This is reached only for an enum constant that has no case above.
			throw new AssertionError("Unknown distribution layer: " + distributionConfiguration.getLayer());
		}
	}

	/**
	 * Disables certificate validation completely.
	 */
	private static void disableCertificateValidationCompletely() throws SolmeRioException {
		SSLContext sslContext;
		try {
			// The context has no key managers (null) and a trust manager that accepts every
			// certificate chain.
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { new TrustAllCertificatesManager() },
					new SecureRandom());
		} catch (KeyManagementException | NoSuchAlgorithmException e) {
			throw new SolmeRioException("Could not disable SSL", e);
		}
		// The context is installed in three places: the JVM default, the HttpsURLConnection
		// defaults with a verifier that accepts every host name, and the project's own HTTP, TFS
		// and REST client helpers.
		SSLContext.setDefault(sslContext);
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, sslSession) -> true);

		HttpClientUtils.overwriteSslContextAndHostnameVerifier(sslContext, new NoopHostnameVerifier());
		MelnevoTfsConnectionAdvisor.overwriteSslContext(sslContext);
		RestClientUtils.overwriteSslContext(sslContext);
	}

	/** Prints a startup success message to stdout. */
	private static void printStartupSuccessMessage(ServerConfiguration configuration) {
		System.out.println("Melnevo started successfully");

		// print ports for services server only
		if (EStartableComponent.SERVICE_SERVER.isEnabled()) {
			// HTTP and HTTPS are checked separately, so zero, one or two port lines are printed.
			if (configuration.isHttpConfigured()) {
				System.out.println("-> Listening on HTTP port " + configuration.getHttpPort());
			}
			if (configuration.isHttpsConfigured()) {
				System.out.println("-> Listening on HTTPS port " + configuration.getHttpsPort());
			}
		}
	}

	/** Creates the default user and the default analysis profiles and loads the default templates. */
	private void loadMelnevoDefaults(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// The default user is created through the StorageLayer, while profiles and templates are
		// written directly to the global schema-aware storage system.
		UserUtils.createDefaultUser(storageLayer);
		AnalysisProfileUtils.createDefaultAnalysisProfiles(globalStorageSystem, LOGGER);
		loadDefaultTemplates(globalStorageSystem);
	}

	/** Instantiates the worker cluster and service server. */
	private void createCoreComponents(ServerConfiguration configuration) throws StorageException {
		// Each component starts only if its EStartableComponent flag is enabled, and the worker
		// cluster starts before the service server.
		if (EStartableComponent.WORKER.isEnabled()) {
			new WorkerCluster(configuration.getNumWorkers(), configuration.toInstanceConfiguration(),
					ProcessIdManager.getProcessId()).runEmbedded(storageLayer, lockProvider);
		}

		if (EStartableComponent.SERVICE_SERVER.isEnabled()) {
			new ServiceServer(configuration).runEmbedded(storageLayer, lockProvider);
		}
	}

	private void startSystemInfoCollection(ServerConfiguration configuration) throws StorageException {
		Optional<File> storageDirectory = Optional.empty();
		DatabaseConfiguration databaseConfiguration = configuration.getDatabaseConfiguration();
		// A storage directory is passed to the collector only for local-disk database types. For
		// every other type it gets an empty Optional.
		if (databaseConfiguration.getDatabaseType().isLocalDiskBased()) {
			storageDirectory = Optional.of(databaseConfiguration.getStorageDirectory());
		}
		SystemInfoCollector collector = new SystemInfoCollector(storageLayer, storageDirectory);
		// The configuration fragment is inserted before start(), so it is present before
		// collection begins.
		collector.insertFragment(new MelnevoSystemInfoFragment(configuration));
		collector.start();
	}

	/** Reads the configuration properties from the configuration file. */
	private ServerConfiguration getConfiguration() throws IOException, ConfigurationException {
		// An explicit config file wins over the defaults and is loaded without a readability
		// check, so a missing file raises an error from the loader.
		if (configFile != null) {
			LOGGER.info("Using given configuration file: " + configFile.getAbsolutePath());
			return ServerConfiguration.loadFromPropertiesFile(configFile);
		}

		// Default locations are tried in array order and the first readable file is used. If
		// neither can be read, the built-in defaults apply.
		for (String location : DEFAULT_CONFIG_FILE_LOCATIONS) {
			File defaultConfigFile = MelnevoInstallationUtils.locateFile(location);
			if (defaultConfigFile.canRead()) {
				LOGGER.info("Using default configuration file: " + defaultConfigFile.getAbsolutePath());
				return ServerConfiguration.loadFromPropertiesFile(defaultConfigFile);
			}
		}

		LOGGER.info("Using default configuration");
		return ServerConfiguration.defaultConfiguration();
	}

	/**
	 * Sets up all the crypto keys to be used. This already tests the jurisdiction policy to get a sane startup error in
	 * case of failure.
	 */
	private static void setupCryptoKeys() throws SolmeRioException {
		try {
			// The default key is created in both branches: as the primary key when no key file
			// exists, or as an extra alternative key.
			SecretKeySpec defaultKey = getDefaultKey();

			File keyFile = MelnevoInstallationUtils.locateConfigFile(CRYPTO_FILE);
			// If the key file is readable, it becomes the primary key for new encryption. The
			// default key is still registered as an alternative.
			if (keyFile.canRead()) {
				LOGGER.info("Using encryption key from " + keyFile.getAbsolutePath());
				EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey(keyFile));
				EncryptedStorageHandler.addAlternativeKey(defaultKey);
			} else {
				LOGGER.info("Using default key for encryption");
				EncryptedStorageHandler.setPrimaryKey(defaultKey);
			}

			// Configure additional alternative keys stored within the config dir
			Path configDir = MelnevoInstallationUtils.getConfigDir();

			// A missing config directory only logs a warning, and the encryption test below still
			// runs with the primary key chosen above.
			if (!Files.isDirectory(configDir)) {
				LOGGER.warn(
						"Aborting setup of crypto keys. No directory '" + configDir.toAbsolutePath() + "' not found!");
			} else {
				// Every regular file in the config directory whose name ends in ".key" is added as
				// an alternative key, in the order the directory stream returns them.
				try (DirectoryStream<Path> keyFiles = Files.newDirectoryStream(configDir,
						path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".key"))) {
					for (Path alternativeKey : keyFiles) {
						EncryptedStorageHandler
								.addAlternativeKey(EncryptedStorageHandler.createKey(alternativeKey.toFile()));
					}
				}
			}

		} catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException e) {
			// handleCryptoFailedError always throws, so on this path the test encryption below is
			// never reached.
			handleCryptoFailedError(e);
		}

		try {
			// Encrypting 20 random characters with the primary key is a test call: a
			// StorageException here is turned into the jurisdiction-policy startup error.
			EncryptedStorageHandler.encrypt(StringUtils.randomString(20).getBytes(),
					EncryptedStorageHandler.getPrimaryKey());
		} catch (StorageException e) {
			// if we end up here, the JRE does not support the full length
			// of the keys
			// (that will generate proper exceptions)
			handleCryptoFailedError(e);
		}
	}

	/** Handles errors that occur during setup of the crypto keys. */
	private static void handleCryptoFailedError(Exception e) throws SolmeRioException {
		// The stack trace goes to stderr before the exception is thrown. doRun then logs the
		// wrapped exception and exits.
		e.printStackTrace();
		// The message adds the running Java information to CRYPTO_FAILED_MESSAGE, plus the cause's
		// toString.
		throw new SolmeRioException(CRYPTO_FAILED_MESSAGE
				+ new JavaSystemInfoFragment().toJavaInfo() + " (" + e.toString() + ")", e);
	}

	/**
	 * Returns the default key. This key is used when no other key is provided to ensure storage is always encrypted.
	 * However, this safety is only slightly better than no encryption at all as everyone with the source code can
	 * decrypt data encrypted with this key.
	 */
	public static SecretKeySpec getDefaultKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		return EncryptedStorageHandler.createKey("<default-encryption-key>");
	}

	/** Loads the initially specified files. Exits the program if the file cannot be loaded. */
	private void loadStartupFiles(StorageLayer storageLayer) {
		// A single SpecificationLoader is shared by all startup files.
		SpecificationLoader specificationLoader = new SpecificationLoader();
		try {
			// Files are loaded in the order the load options were given. Duplicates are loaded
			// again, because addStartupFile does not filter them.
			for (File startupFile : startupFiles) {
				IFileLoader loader = FileLoaderRegistry.getInstance().getFileLoader(startupFile, LOGGER);
				// When no loader matches the file, the process exits with status 1 without logging
				// anything here. The registry receives LOGGER and may report the problem itself.
				if (loader == null) {
					System.exit(1);
					return;
				}

				// Each loader returns a result message, which is logged at info level.
				LOGGER.info(loader.loadFile(startupFile, storageLayer, specificationLoader, lockProvider));
			}
		} catch (IOException e) {
			LOGGER.fatal("Problem loading the given startup files: " + e.getMessage(), e);
			System.exit(1);
		}
	}

	/** Sets up the shutdown hooks for clean shutdown. */
	/* package */ void addShutdownHook() {
		// The hook only closes the raw storage provider. A close failure is logged as an unclean
		// shutdown and not rethrown.
		ShutdownManager.getInstance().addShutdownHook(new Runnable() {
			@Override
			public void run() {
				LOGGER.info("Shut down of storage system.");
				try {
					storageLayer.getRawStorageSystemProvider().close();
				} catch (StorageException e) {
					LOGGER.error("Unclean shutdown: " + e.getMessage(), e);
				}
			}
		});
	}

	/** Prepares the global schema (if empty). */
	private static void prepareGlobalSchema(IStorageSystem globalStoragePartition) throws StorageException {
		// The schema is saved only when none exists, so restarts against an existing database
		// leave the stored schema as it is.
		if (!IndexSchema.hasSchema(globalStoragePartition)) {
			LOGGER.info("Applying global schema");
			GlobalSchemaRegistry.getInstance().getSchema().save(globalStoragePartition);
		}
	}

	/** Checks whether the storage system was already used by another Melnevo version */
	private void checkMelnevoVersion(SchemaAwareStorageSystem globalStorageSystem, ILockProvider lockProvider)
			throws StorageException, ConfigurationException {
		// The null second argument is the same form used to open the dashboard template index
		// below.
		MetaIndex metaIndex = globalStorageSystem.openGlobalIndex(MetaIndex.class, null);

		EStorageSystemVersion storedVersion = metaIndex.getValue(EStorageSystemVersion.class);
		// A missing version entry is treated as compatible, and the current version is recorded,
		// so the next start takes the equality branch.
		if (storedVersion == null) {
			// The current version of Melnevo already has EStorageSystemVersion by
			// default
			metaIndex.setValue(EStorageSystemVersion.CURRENT_VERSION, EStorageSystemVersion.class);
		} else if (storedVersion != EStorageSystemVersion.CURRENT_VERSION) {
			LOGGER.fatal("Storage system has format for Melnevo version " + storedVersion
					+ " but this instance is Version "
					+ EStorageSystemVersion.CURRENT_VERSION);
			// The backup is written before the exception is thrown, so a mismatching database
			// leaves an export behind before startup aborts.
			dumpBackupFile(storageLayer, lockProvider);
			throw new ConfigurationException("Version mismatch of storage system data! See log for details.");

		}
	}

	/** Creates a backup zip file with all data from the storage system. */
	private static void dumpBackupFile(StorageLayer storageLayer, ILockProvider lockProvider)
			throws StorageException {
		// The name is relative to the working directory.
		File outputFile = new File("melnevo-backup.zip");

		int counter = 1;
		// Existing files are never overwritten. For example, if melnevo-backup.zip and
		// melnevo-backup-1.zip both exist, counter reaches 2 and melnevo-backup-2.zip is used.
		while (outputFile.exists()) {
			outputFile = new File("melnevo-backup-" + counter++ + ".zip");
		}

		try {
			// The export covers global data and all projects and uses the local crypto key.
			BackupExportOptions exportOptions = new BackupExportOptions()
					.setExportGlobalData(true)
					.setIncludeAllProjects(true)
					.setUseLocalCryptoKey(true);

			new BackupWriter(
					new BackupWritingParameters(exportOptions, storageLayer, lockProvider))
							.writeBackupZip(new FileOutputStream(outputFile), new BackupExportStatus(exportOptions));

			LOGGER.fatal("A backup of the user generated data has been written to " + outputFile.getAbsolutePath()
					+ ". You can delete the stored data "
					+ "and reinitialize Melnevo from this backup.");
		} catch (IOException e) {
			// An IOException is only logged, so the caller still throws its version-mismatch
			// exception. A StorageException from the writer propagates instead.
			LOGGER.fatal("Failed to write the backup file to " + outputFile.getAbsolutePath() + ": "
					+ e.getMessage(), e);
		}
	}

	/** Sets the config file. */
	@Option(shortName = 'c', longName = "config-file", description = "Sets the config file.")
	public void setConfigFile(String configFile) {
		// Only the path is stored here. Whether the file is readable is decided when
		// getConfiguration loads it.
		this.configFile = new File(configFile);
	}

	/** Add a file to load on startup. */
	@Option(shortName = 'l', longName = "load", greedy = true, description = "File to load after startup.")
	public void addStartupFile(String startupFilename) {
		File startupFile = new File(startupFilename);
		// Existence is checked when the option is parsed. A missing file throws
		// IllegalArgumentException before doRun starts.
		if (!startupFile.exists()) {
			throw new IllegalArgumentException(
					"File to load at startup not found (file does not exist): " + startupFilename);
		}

		startupFiles.add(startupFile);
	}

	/**
	 * Loads all default templates.
	 */
	private static void loadDefaultTemplates(SchemaAwareStorageSystem schemaAwareGlobalPartition)
			throws StorageException {
		DashboardTemplateIndex templateIndex =
				schemaAwareGlobalPartition.openGlobalIndex(DashboardTemplateIndex.class, null);
		// If any template key exists, nothing is loaded, so user changes to templates survive
		// restarts.
		if (!templateIndex.getAllKeys().isEmpty()) {
			// templates somehow already exist, stop here
			return;
		}

		// A missing or unreadable bundled template is only logged as an error, and startup
		// continues without it.
		if (Resource.exists(MelnevoStarter.class, DEFAULT_DASHBOARD_TEMPLATE)) {
			Resource template = Resource.of(MelnevoStarter.class, DEFAULT_DASHBOARD_TEMPLATE);
			try {
				DashboardUtils.saveDashboardTemplate(template.getAsByteArray(), schemaAwareGlobalPartition);
			} catch (ResourceException | InternalServiceException e) {
				LOGGER.error("Could not load default dashboard template: " + template.getAbsolutePath(), e);
			}
		} else {
			LOGGER.error("Could not find default dashboard template " + DEFAULT_DASHBOARD_TEMPLATE);
		}
	}

}
