package com.melnevo.index.backup.read;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.backup.BackupImportOptions;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.backup.ExternalAnalysisResultIndexRepairer;
import com.melnevo.index.backup.MigratedZipInputStream;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.migration.MigrateVersion117WriteSapSystemIdToSapSystemConnection;
import com.melnevo.index.migration.ProjectVersion27GitHubConnectorMigration;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.WebApplicationException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IStorageMigrator;
import org.solmerio.engine.index.migration.SingleStorageSystemProvider;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.AutoEncryptingStorageSystemProvider;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Reads a Melnevo backup. */
public class BackupReader {
	/** Logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Relative path of the file containing external finding groups in the
	 * backup.
	 */
	private static final String GROUPS_FILE_PATH_SUFFIX = "-finding-groups.json";

	/** The path of the file containing external finding descriptions in backup. */
	private static final String FINDINGS_FILE_PATH_SUFFIX = "-finding-descriptions.json";

	/** The path of the folder containing external findings in the backup. */
	private static final String CUSTOM_FINDINGS_FOLDER = "custom-external-findings";

	/** The suffix that marks the project configuration project meta data. */
	private static final String PROJECT_CONFIG_SUFFIX = "/Project-Config";

	/**
	 * Maps store names to their upload index classes. Membership selects the repair path in
	 * importProjectStore, and the class is handed to the repairer.
	 */
	private static final Map<String, Class<? extends ExternalUploadIndexBase<? extends Serializable>>> UPLOAD_STORES;

	/** Pseudo project ID under which the import status of the global data is reported. */
	private static final PublicProjectId GLOBAL_DATA_PROJECT_ID = new PublicProjectId("Global Data");

	static {
		UPLOAD_STORES = new HashMap<>();
		UPLOAD_STORES.put("element-review-uploads", ElementReviewUploadIndex.class);
		UPLOAD_STORES.put("external-analysis-results", ExternalAnalysisResultIndex.class);
		UPLOAD_STORES.put("finding-blacklist-staging", FindingBlacklistStagingIndex.class);
		UPLOAD_STORES.put("external-architecture-uploads", ExternalArchitectureUploadIndex.class);
	}

	private final BackupReadingParameters parameters;

	private final ICancelable cancelable;

	/** Temporary on-disk store factory used during import. */
	private StoreFactory storeFactory = null;

	/** Input stream containing the exported Zip file. */
	private InputStream zipFileInputStream = null;

	/**
	 * If the import needs to perform some fixes on the global data or the file
	 * version changed, it needs to add the missing file version addition
	 * migrations to the {@link MigratedZipInputStream} each time a new
	 * {@link MigratedZipInputStream} is created. This contains a list to all
	 * needed migrations.
	 */
	private List<EBackupZipFileVersion> backupFileVersions = null;

	/** Version of the backup. */
	private EStorageSystemVersion sourceVersion = null;

	/**
	 * The lowest project configuration {@link EProjectConfigurationVersion} of all
	 * imported projects. Stays the current version if the backup does not contain
	 * projects.
	 */
	private EProjectConfigurationVersion minimumSourceProjectConfigurationVersion = EProjectConfigurationVersion.CURRENT_VERSION;

	/** Layer that performs the migration and stores the results locally. */
	private IndexLayer transactionalMigrationIndexLayer = null;

	/**
	 * Provides migrating {@link SchemaAwareStorageSystem}s on top of the
	 * {@link #transactionalMigrationIndexLayer}.
	 */
	private StorageMigrator.SchemaAwareMigratedStorageSystemProvider migratorStorageSystemProvider = null;

	/** Responsible for migrating storage from the version in the ZIP file. */
	private StorageMigrator storageMigrator = null;

	/** Names of all stores that have been encrypted. */
	private final Set<String> encryptedEntryNames = new HashSet<>();

	/**
	 * Holds the key that was once used to decrypt the backup. This is set when
	 * reading the encrypted entries names in {@link #prepareDecryption(InputStream)}
	 * from the zip input stream.
	 */
	private SecretKeySpec decryptionKey;

	/**
	 * Map of clashing project IDs from the backup that had to be remapped to new,
	 * unused IDs. On import the old project IDs from the backup will be
	 * substituted.
	 */
	private final Map<PublicProjectId, PublicProjectId> clashingProjectIdMappings = new HashMap<>();

	/** Creates a new BackupReader with the given parameters. */
	public BackupReader(BackupReadingParameters parameters, ICancelable cancelable) {
		this.parameters = parameters;
		this.cancelable = cancelable;
	}

	/**
	 * Imports projects from the given backup input stream. No backupImportOptions
	 * can be passed here, because this method creates dedicated import options that
	 * will be filled with defaults by
	 * {@link BackupImportStatus#BackupImportStatus(BackupImportOptions)}.
	 *
	 * A cancellation is not thrown but reported in the returned
	 * {@link BackupImportStatus}; it's the responsibility of the caller to act on
	 * it.
	 */
	public static BackupImportStatus importBackupData(InputStream inputStream, BackupReadingParameters parameters,
			ICancelable cancelable) throws StorageException {
		BackupImportStatus status = new BackupImportStatus(new BackupImportOptions());
		try {
			importBackupData(inputStream, parameters, status, cancelable);
		} catch (ExecutionCanceledException e) {
			// when the transaction is rolled back, don't continue importing
			status.setStatusAndMessage(EBackupStatus.FAILURE, e.getMessage());
			// finish() in the finally block still runs before this return, so the status is
			// finished on every path.
			return status;
		} finally {
			status.finish();
		}
		return status;
	}

	/**
	 * Imports projects from the given backup input stream. But use the provided
	 * {@link BackupImportStatus} to manage the status.
	 */
	public static BackupImportStatus importBackupData(InputStream inputStream, BackupReadingParameters parameters,
			BackupImportStatus backupImportStatus, ICancelable cancelable)
			throws StorageException, ExecutionCanceledException {
		try {
			// A new reader per import, since its fields hold state for a single backup: key,
			// encrypted names, ID renames and versions.
			return new BackupReader(parameters, cancelable).importBackupData(inputStream, backupImportStatus);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Imports projects from the given backup input stream, see {@link #importBackupData(InputStream, BackupReadingParameters, ICancelable)}; the import is never canceled. */
	public static BackupImportStatus importBackupData(InputStream inputStream, BackupReadingParameters parameters)
			throws StorageException {
		return importBackupData(inputStream, parameters, ICancelable.neverCanceled());
	}

	/** Imports projects from the given backup input stream into the given status; the import is never canceled. */
	public static BackupImportStatus importBackupData(InputStream inputStream, BackupReadingParameters parameters,
			BackupImportStatus backupImportStatus) throws StorageException {
		try {
			return importBackupData(inputStream, parameters, backupImportStatus, ICancelable.neverCanceled());
		} catch (ExecutionCanceledException e) {
			backupImportStatus.setStatusAndMessage(EBackupStatus.FAILURE, e.getMessage());
			return backupImportStatus;
		}
	}

	/**
	 * Imports projects from the given backup input stream using a temporary
	 * on-disk store factory.
	 */
	private BackupImportStatus importBackupData(InputStream inputStream, BackupImportStatus backupImportStatus)
			throws IOException, StorageException, ExecutionCanceledException {
		// The archive is read many times, each time from the start via reset. Without mark
		// support, every pass after the first would see a consumed stream.
		CCSMAssert.isTrue(inputStream.markSupported(), "May only use with stream that supports marking!");

		EBackupZipFileVersion filePathVersion = extractVersion(inputStream, backupImportStatus);

		// Must run before any store import, because importStore relies on decryptionKey and
		// encryptedEntryNames being filled.
		prepareDecryption(inputStream);


		// The temporary store factory exists only inside this callback. All uses of storeFactory,
		// by the migrators and by upload-store repair, happen within performImport.
		StoreFactory.runWithTemporaryOnDiskStoreFactory(storeFactory -> {
			this.storeFactory = storeFactory;
			try {
				// A cancellation inside the callback is swallowed here. The verifyNotCanceled call
				// after the callback rethrows it to the caller.
				performImport(inputStream, backupImportStatus, filePathVersion);
			} catch (ExecutionCanceledException e) {
				// when the transaction is rolled back, don't continue importing
				return;
			}
		}, StoreFactory.createTemporaryStorageDirectory(parameters.getTempDataStorageDirectory(), "__import"));

		// Turns a cancellation swallowed inside the callback, or one arriving after it, into
		// ExecutionCanceledException.
		cancelable.verifyNotCanceled();

		return backupImportStatus;
	}

	/** Resets the zip input stream and then creates a new {@link MigratedZipInputStream}. */
	private MigratedZipInputStream getMigratedInputStreamWithReset() throws IOException {
		// Each pass starts again at the beginning of the archive. The path migrations for newer
		// file versions are reapplied to every new MigratedZipInputStream.
		zipFileInputStream.reset();
		return new MigratedZipInputStream(zipFileInputStream, backupFileVersions);
	}

	/**
	 * Performs the import, receiving the input stream via {@link #getMigratedInputStreamWithReset()}.
	 */
	private void performImport(InputStream inputStream, BackupImportStatus backupImportStatus,
			EBackupZipFileVersion filePathVersion) throws IOException, ExecutionCanceledException {
		// Both fields must be set before the first getMigratedInputStreamWithReset call, which
		// reads them.
		this.backupFileVersions = getNewerBackupFileVersions(filePathVersion);
		this.zipFileInputStream = inputStream;
		// The storage version is needed before setupImportTransaction, because the StorageMigrator
		// migrates from it.
		sourceVersion = extractVersionEntry(getMigratedInputStreamWithReset());

		try {
			TransactionHandler transactionHandler = setupImportTransaction();
			runImport(backupImportStatus, transactionHandler);
		} catch (WebApplicationException | SolmeRioException | MigrationException e) {
			throw new IOException(e);
		}

		// Sent without a project ID, after the per-project reloads sent in
		// importProjectBackupData.
		SchedulerCommunicator.sendSchedulerCommand(parameters.getIndexLayer().getMessageBroker(),
				ESchedulerCommand.RELOAD);
	}

	/** Initializes backup storages and sets up a transaction handler. */
	private TransactionHandler setupImportTransaction() throws StorageException {
		storageMigrator = new StorageMigrator(sourceVersion, storeFactory,
				StorageMigrationRegistry.MELNEVO_INSTANCE);
		TransactionHandler transactionHandler = new TransactionHandler(parameters.getIndexLayer().getStorageCacheProvider(),
				storeFactory);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		// Writes of this layer go through the transaction handler's decorator, so commit and
		// rollback act on everything imported. The message broker is local and not shared with the
		// live instance.
		transactionalMigrationIndexLayer = new IndexLayer(
				new AutoEncryptingStorageSystemProvider(
						transactionHandler.decorate(parameters.getIndexLayer().getRawStorageSystemProvider())),
				// pass a dummy message broker, because this IndexLayer is not used to actually transmit
				// any messages
				StorageCacheRegistry.createCacheProvider(messageBroker), messageBroker);
		storageMigrator = new StorageMigrator(sourceVersion, storeFactory, StorageMigrationRegistry.MELNEVO_INSTANCE);
		// Stores opened through this provider receive backup data migrated from sourceVersion on
		// top of the transactional layer.
		migratorStorageSystemProvider = storageMigrator.decorate(
				transactionalMigrationIndexLayer.getRawStorageSystemProvider());

		return transactionHandler;
	}

	/** Performs the import into {@link BackupReader#transactionalMigrationIndexLayer}. */
	private void runImport(BackupImportStatus backupImportStatus, TransactionHandler transactionHandler)
			throws IOException, SolmeRioException, MigrationException, ExecutionCanceledException {
		backupImportStatus.info("Backup storage system version: " + sourceVersion);

		if (parameters.getBackupImportOptions().isImportGlobalData()) {
			// Creates the global status entry first, so it is listed before any project status.
			backupImportStatus.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID.toString());
		}

		// Read before the global data, because the global stores' migration context is built from
		// these configurations. The list is empty when projects are not created.
		List<ProjectConfiguration> projectConfigurations = getProjectConfigurationsIfNeeded(getMigratedInputStreamWithReset(), backupImportStatus);

		if (parameters.getBackupImportOptions().isImportGlobalData()) {
			// A failed or canceled global import rolls back the whole transaction, and no projects
			// are imported. verifyNotCanceled rethrows when the cause was a cancellation;
			// otherwise the method returns with the failure recorded.
			if (!importGlobalData(projectConfigurations, backupImportStatus)) {
				transactionHandler.rollback();
				cancelable.verifyNotCanceled();
				return;
			}

			// Flushes pending global-store migrations before the following steps read the imported
			// global indexes.
			storageMigrator.flushBatchMigrationsForOpenStorageSystems();

			// Update the dashboard mappings and merge users and groups from the backup with the current data
			updateDashboardProjectMappings();

			// Must run before the session invalidation, which uses its result.
			Set<String> usersWithOutdatedAuthenticator = mergeGroupsForUsers();
			invalidateAuthenticationSessions(usersWithOutdatedAuthenticator);
			mergeUsersForGroups();
		}

		// Runs after the global data, so projects are created against the imported global
		// configuration.
		importProjects(projectConfigurations, backupImportStatus);

		// Errors here are only reported; the import still commits.
		validateServerOptionsAfterImport(backupImportStatus);
		// Set after all data is imported, so it overrides any shadow-mode value in the backup.
		setShadowMode();

		backupImportStatus.setStatusMessage("Committing results to storage system...");
		// Commit is the last step. Any exception thrown earlier leaves the imported data
		// uncommitted.
		commitImportTransaction(transactionHandler);
	}

	/** Checks if the server options are still valid after import. */
	private void validateServerOptionsAfterImport(BackupImportStatus backupImportStatus) throws StorageException {
		GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
		// Only entries with the "server:" prefix are checked.
		PairList<String, IOption> serverOptions = serverOptionIndex.getEntriesStartingWith("server:");
		for (IOption option : serverOptions.getSecondList()) {
			String validationError = option.validate(getStorageInfo(globalStorageSystem));
			if (validationError != null) {
				backupImportStatus.error(
						"Invalid server option value (Go to Admin > Settings to fix them): " + validationError);
			}
		}
	}

	/**
	 * Provides only the global storage system; the project getters return null. Server options
	 * validated with it can use global data only.
	 */
	private static IStorageInfo getStorageInfo(GlobalStorageSystem globalStorageSystem) {
		return new IStorageInfo() {
			@Override
			public String getProjectId() {
				return null;
			}
			@Override
			public ProjectStorageSystem getProjectStorageSystem() {
				return null;
			}
			@Override
			public GlobalStorageSystem getGlobalStorageSystem() {
				return globalStorageSystem;
			}
		};
	}

	/** Writes the imported data from {@link BackupReader#transactionalMigrationIndexLayer} to the final storage. */
	private void commitImportTransaction(TransactionHandler transactionHandler) throws StorageException {
		// Hold the project discovery lock while committing
		Lock lock = parameters.getLockProvider().obtainLock("ProjectDiscoveryHelperLock");
		// Unlocked in finally, so a failed commit does not leave the lock held.
		lock.lock();
		try {
			transactionHandler.commit();
		} finally {
			lock.unlock();
		}
	}

	/** Invalidate web authentication sessions for the given users. */
	private void invalidateAuthenticationSessions(Set<String> userNames) throws StorageException {
		GlobalStorageSystem migratedStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		// Acts on the session index of the imported data, so the removal takes effect together
		// with the commit.
		SessionIndex userSessionIndex = migratedStorageSystem.openGlobalIndex(SessionIndex.class);
		userSessionIndex.removeTokensForUsers(userNames);
	}

	/**
	 * Adds all group IDs that an existing user associated with that username is a
	 * member in. Returns a set of usernames where the authenticator has changed or
	 * is the hashed stored one.
	 */
	private Set<String> mergeGroupsForUsers() throws StorageException {
		GlobalStorageSystem migratedStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		UserIndex backupUserIndex = migratedStorageSystem.openGlobalIndex(UserIndex.class);

		GlobalStorageSystem currentStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();
		UserIndex currentUserIndex = currentStorageSystem.openGlobalIndex(UserIndex.class);

		Set<String> usersWithOutdatedAuthenticator = new HashSet<>();
		Map<String, User> currentUsersAsMap = currentUserIndex.getAllEntries().toMap();
		List<User> usersToUpdate = new ArrayList<>();
		// Only users present both in the backup and on the instance are touched. Users found only
		// on one side are left as they are.
		for (Pair<String, User> userInBackup : backupUserIndex.getAllEntries()) {
			User backupUser = userInBackup.getSecond();
			User existingUser = currentUsersAsMap.get(userInBackup.getFirst());
			if (existingUser == null) {
				continue;
			}
			// A changed authenticator, or the HashedStored one even when unchanged, marks the user
			// for session invalidation.
			if (!Objects.equals(existingUser.getAuthenticator(), backupUser.getAuthenticator())
					|| "HashedStored".equals(existingUser.getAuthenticator())) {
				usersWithOutdatedAuthenticator.add(existingUser.getUsername());
			}
			// The backup user keeps its own data and additionally receives the current groups.
			// Only users whose group set grew are written.
			if (backupUser.addGroupIds(existingUser.getGroupIds())) {
				usersToUpdate.add(backupUser);
			}

		}
		// Uses the live instance's message broker, not the local one of the transactional layer.
		backupUserIndex.setUsers(usersToUpdate, parameters.getIndexLayer().getMessageBroker());

		return usersWithOutdatedAuthenticator;
	}

	/**
	 * Adds all user names to the existing UserGroups for that exist in both the
	 * backup and the current Index.
	 */
	private void mergeUsersForGroups() throws StorageException {
		GlobalStorageSystem migratedStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		UserGroupIndex backupGroupIndex = migratedStorageSystem.openGlobalIndex(UserGroupIndex.class);

		GlobalStorageSystem currentStorageSystem = parameters.getIndexLayer().openGlobalStorageSystem();
		UserGroupIndex currentGroupIndex = currentStorageSystem.openGlobalIndex(UserGroupIndex.class);

		Map<String, UserGroup> currentUserGroupsAsMap = currentGroupIndex.getAllEntries().toMap();
		for (Pair<String, UserGroup> groupInBackup : backupGroupIndex.getAllEntries()) {
			UserGroup backupGroup = groupInBackup.getSecond();
			UserGroup currentGroup = currentUserGroupsAsMap.get(groupInBackup.getFirst());
			// Groups in both places receive the current members in addition to the backup's
			// members. Only groups that gained names are written back.
			if (currentGroup != null && backupGroup.addUserNames(currentGroup.getUserNames())) {
				backupGroupIndex.setGroup(backupGroup);
			}
		}
	}

	/**
	 * Sets the shadow mode option in the imported data: enabled if the backup
	 * import options enable the shadow mode, otherwise the setting of the
	 * currently running Melnevo is retained.
	 */
	private void setShadowMode() throws StorageException {
		ShadowModeOption shadowModeOption;
		// Either forced on by the import options or copied from the running instance. The backup's
		// own value is never kept.
		if (parameters.getBackupImportOptions().isEnableShadowMode()) {
			shadowModeOption = new ShadowModeOption();
			shadowModeOption.enabled = true;
		} else {
			ServerOptionIndex serverOptionIndex = parameters.getIndexLayer()
					.openGlobalIndex(ServerOptionIndex.class);
			shadowModeOption = ServerOptionRegistry.getInstance().getServerOption(
					"ts.shadow-mode",
					ShadowModeOption.class, serverOptionIndex);
		}
		// Written into the imported data, so the value takes effect with the commit.
		ServerOptionIndex serverOptionIndex = transactionalMigrationIndexLayer.openGlobalIndex(ServerOptionIndex.class);
		ServerOptionRegistry.getInstance().putOption("server",
				"ts.shadow-mode", null,
				shadowModeOption, serverOptionIndex);
	}

	/**
	 * Returns the {@link EBackupZipFileVersion} from the given input stream.
	 */
	private static EBackupZipFileVersion extractVersion(InputStream inputStream, BackupImportStatus backupImportStatus)
			throws IOException {
		// The mark covers the whole stream, because ZipArchiveInputStream may read far ahead.
		// reset returns to the very start for every later pass over the archive.
		inputStream.mark(Integer.MAX_VALUE);
		EBackupZipFileVersion filePathVersion = extractFilePathVersionEntry(new ZipArchiveInputStream(inputStream));
		backupImportStatus.info("Backup file version: " + filePathVersion);

		inputStream.reset();

		return filePathVersion;
	}

	/**
	 * Without an Encrypted-Stores entry, decryptionKey stays null and encryptedEntryNames stays
	 * empty. If the entry exists but no known key yields the expected header line, the import
	 * fails before anything is written.
	 */
	private void prepareDecryption(InputStream inputStream) throws IOException {
		byte[] entryNameContent = readEncryptedEntriesContent(inputStream);
		if (entryNameContent == null) {
			return;
		}

		// Every known key is tried in turn. A key counts as correct only if its output starts with
		// the header line; a StorageException from a wrong key is logged and the next key is
		// tried.
		for (SecretKeySpec keyCandidate : EncryptedStorageHandler.getAllKeys()) {
			try {
				String content = StringUtils.bytesToString(
						EncryptedStorageHandler.decrypt(entryNameContent, keyCandidate));
				if (content != null && content.startsWith("Following stores have been encrypted:")) {
					decryptionKey = keyCandidate;
					List<String> lines = StringUtils.splitLinesAsList(content);
					// Drops the header line. The remaining lines, trimmed, are zip entry names of
					// encrypted stores.
					lines.remove(0);
					encryptedEntryNames.addAll(CollectionUtils.map(lines, String::trim));
					return;
				}
			} catch (StorageException e) {
				LOGGER.debug(e);
			}
		}

		throw new IOException("No key found that could decrypt the backup!");
	}

	/**
	 * Reads and returns backup file from the entry "Encrypted-Stores" in the given
	 * zip input stream if such an entry exists, else returns null. A reset is
	 * applied to the input stream after the read operation.
	 */
	private static byte[] readEncryptedEntriesContent(InputStream inputStream) throws IOException {
		// Use mark/reset so the stream can be read again afterwards.
		inputStream.mark(Integer.MAX_VALUE);
		try {
			ZipArchiveInputStream zis = new ZipArchiveInputStream(inputStream);
			ZipArchiveEntry entry;
			// Stops at the first matching entry. The finally block rewinds the stream on both
			// return paths and on error.
			while ((entry = zis.getNextZipEntry()) != null) {
				if (entry.getName().equals("Encrypted-Stores")) {
					return FileSystemUtils.readStreamBinary(zis);
				}
			}
		} finally {
			inputStream.reset();
		}
		return null;
	}

	/** Returns a list of all {@link EBackupZipFileVersion}s newer than the given version. */
	private static List<EBackupZipFileVersion> getNewerBackupFileVersions(EBackupZipFileVersion backupZipFileVersion) {
		EBackupZipFileVersion[] versions = EBackupZipFileVersion.values();
		List<EBackupZipFileVersion> newerVersions = new ArrayList<>();
		// Relies on the enum constants being declared oldest first. Example: with four constants
		// and the backup at ordinal 1, the result holds the constants at ordinals 2 and 3. The
		// newest version gives an empty list.
		int currentVersionIndex = backupZipFileVersion.ordinal() + 1;

		while (currentVersionIndex < versions.length) {
			newerVersions.add(versions[currentVersionIndex++]);
		}

		return newerVersions;
	}

	/**
	 * Imports global data, including custom findings and metrics, global stores,
	 * analysis profiles and threshold configurations.
	 *
	 * @return true if no errors occurred.
	 */
	private boolean importGlobalData(List<ProjectConfiguration> projectConfigurations, BackupImportStatus backupImportStatus) throws IOException, SolmeRioException, MigrationException {
		BackupImportStatus.ImportProgress progress = backupImportStatus
				.getOrCreateProjectStatus(GLOBAL_DATA_PROJECT_ID.toString());
		try {
			progress.setStatusMessage("Importing custom findings and metrics");
			cancelable.verifyNotCanceled();
			importCustomFindingsAndMetrics(getMigratedInputStreamWithReset());

			// Global stores are migrated with the list of all backup project configurations, which
			// is empty when projects are not created.
			IStorageMigrator.MigrationContext migrationContext = getMigrationContext(projectConfigurations);
			importGlobalBackupData(getMigratedInputStreamWithReset(),
					migratorStorageSystemProvider.openGlobalStorageSystem(), progress);

			// Profiles come after the global stores, because their checks are evaluated against
			// the global storage system.
			progress.setStatusMessage("Importing analysis profiles");
			cancelable.verifyNotCanceled();
			importAnalysisProfiles(getMigratedInputStreamWithReset(), progress);

			progress.setStatusMessage("Importing threshold configurations");
			cancelable.verifyNotCanceled();
			importThresholdConfigurations(getMigratedInputStreamWithReset());

			// Reaching FAILURE here makes runImport roll back the whole import.
			if (progress.getStatus() == EBackupStatus.FAILURE) {
				progress.setStatusMessage("Import failed");
				return false;
			}

			progress.setStatusMessage("Import completed");
			progress.setStatus(EBackupStatus.SUCCESS);
			return true;
		} catch (ExecutionCanceledException e) {
			progress.setStatusMessage(e.getMessage());
			progress.setStatus(EBackupStatus.FAILURE);
			return false;
		}
	}

	/** Imports the global custom findings and custom metrics data into the stores. */
	private void importCustomFindingsAndMetrics(MigratedZipInputStream zis) throws SolmeRioException {
		try {

			GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
			ExternalFindingsGroupDescriptionIndex externalFindingsIndex = globalStorageSystem
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class);
			ExternalMetricsDescriptionIndex externalMetricsIndex = globalStorageSystem
					.openGlobalIndex(ExternalMetricsDescriptionIndex.class);

			ZipArchiveEntry entry;
			while ((entry = zis.getNextZipEntry()) != null) {
				String entryName = entry.getName();
				// Only this exact entry name holds the metrics. Every other entry is offered to
				// the findings import, which ignores names that do not match.
				if (entryName.equals("custom-external-metrics/metric-entries.json")) {
					importExternalMetrics(externalMetricsIndex, zis);
				} else {
					importFindingsForAnalysisTools(externalFindingsIndex, zis, entryName);
				}
			}
		} catch (IOException e) {
			throw new SolmeRioException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
	}

	/** Imports the external metrics into the index. */
	private static void importExternalMetrics(ExternalMetricsDescriptionIndex externalMetricsIndex, MigratedZipInputStream zis)
			throws SolmeRioException, IOException {
		List<MetricSchemaChangeEntry> metrics = Arrays.asList(JsonUtils.deserializeFromJson(new String(
				FileSystemUtils.readStreamBinary(zis)), MetricSchemaChangeEntry[].class));
		externalMetricsIndex.putMetrics(metrics);
	}

	/**
	 * Imports the external findings and their groups for the given
	 * {@link EAnalysisTool}s into the external finding index, if the {@code
	 * entryName} is the corresponding path.
	 */
	private static void importFindingsForAnalysisTools(ExternalFindingsGroupDescriptionIndex index,
			MigratedZipInputStream zis, String entryName) throws IOException, SolmeRioException {
		// Compares the entry against the description path and the group path of every
		// custom-findings tool. An entry matching neither is left unread.
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			boolean isDescription = entryName.equals(getExternalFindingDescriptionsPath(analysisTool));
			boolean isGroup = entryName.equals(getExternalFindingGroupsPath(analysisTool));
			if (isDescription) {
				List<ExternalFindingsDescription> descriptions = Arrays.asList(
						JsonUtils.deserializeFromJson(
								new String(FileSystemUtils.readStreamBinary(zis)),
								ExternalFindingsDescription[].class));
				index.storeDescriptions(descriptions, analysisTool);
			} else if (isGroup) {
				List<ExternalAnalysisGroup> groups = Arrays.asList(
						JsonUtils.deserializeFromJson(
								new String(FileSystemUtils.readStreamBinary(zis)),
								ExternalAnalysisGroup[].class));
				index.storeGroups(groups, analysisTool);
			}
		}
	}

	/** Imports analysis profiles from the given backup input stream. */
	private void importAnalysisProfiles(MigratedZipInputStream zis, final BackupImportStatus.ImportProgress progress)
			throws StorageException, IOException, MigrationException, ExecutionCanceledException {
		final GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		final AnalysisProfileIndex analysisProfileIndex = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		importXmlConfigurationEntries(zis, "__analysis_profiles/",
				(fileName, data) -> importAnalysisProfile(globalStorageSystem, progress, analysisProfileIndex, data, fileName));
	}

	/** Reads an analysis profile and adds it to the index. Adds an error if any exceptions are thrown. */
	private AnalysisProfile importAnalysisProfile(GlobalStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress,
			AnalysisProfileIndex analysisProfileIndex, byte[] data, String fileName) throws MigrationException {
		try {
			AnalysisProfile analysisProfile = AnalysisProfileUtils.deserializeAnalysisProfile(data);
			// A profile that deserializes to null is skipped without an error.
			if (analysisProfile == null) {
				return null;
			}

			// Stored before the checks below run. Validation problems are reported but do not
			// remove the profile.
			analysisProfileIndex.setValue(analysisProfile.getName(), analysisProfile);

			determineAndLogUnconfiguredChecks(globalStorageSystem, progress, analysisProfile);
			validateAnalysisProfile(globalStorageSystem, progress, analysisProfile);
			return analysisProfile;
		} catch (ProjectConfigurationException | StorageException e) {
			// A single bad profile is reported and skipped; the remaining profiles are still
			// imported.
			progress.error("Error importing analysis profile '" + fileName + "': " + e.getMessage());
			return null;
		}
	}

	/** Validates the analysis profile and adds an error to the progress if validation fails */
	private void validateAnalysisProfile(GlobalStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress,
			AnalysisProfile analysisProfile) {
		try {
			ProjectValidationUtils.validateAnalysisProfile(parameters.getSpecificationLoader(), analysisProfile,
					globalStorageSystem);
		} catch (StorageException | ServiceException | IOException e) {
			progress.error("Imported analysis profile has validation errors: " + e.getMessage());
		}
	}

	/** Add unconfigured checks to the progress */
	private static void determineAndLogUnconfiguredChecks(GlobalStorageSystem globalStorageSystem,
			BackupImportStatus.ImportProgress progress,
			AnalysisProfile analysisProfile) throws ProjectConfigurationException {
		ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(
				analysisProfile.getLanguages(),
				analysisProfile.getTools(),
				globalStorageSystem);
		// Groups are synchronized before the unconfigured checks are read from the template.
		AnalysisProfileUtils.synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);

		for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
			for (Pair<String, String> check : analysisGroupDescriptor.getUnconfiguredChecks()) {
				progress.logUnconfiguredCheck(analysisProfile.getName(), check.getSecond(), analysisGroupDescriptor.getName());
			}
		}
	}

	/** Imports threshold configurations from the given backup input stream. */
	private void importThresholdConfigurations(MigratedZipInputStream zis)
			throws StorageException, IOException, MigrationException, ExecutionCanceledException {
		GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class);

		// All configurations are stored first and validated only afterwards, since validation may
		// happen at the earliest once every configuration is stored. A validation error becomes a
		// MigrationException that aborts the global import.
		List<MetricThresholdConfiguration> configurationsToValidate = importXmlConfigurationEntries(zis,
				"__threshold_configurations/", (fileName, data) ->
						storeThresholdConfigurationWithoutValidation(metricThresholdConfigurationIndex, data,
								globalStorageSystem));
		try {
			validateConfigurationsAfterImport(metricThresholdConfigurationIndex, configurationsToValidate,
					globalStorageSystem);
		} catch (MetricThresholdConfigurationException e) {
			throw new MigrationException("Configuration is invalid: " + e.getMessage(), e);
		}
	}

	/**
	 * Removes the old project mappings of all dashboards and adds the mappings
	 * evaluated from the new dashboard descriptors.
	 */
	private void updateDashboardProjectMappings() {
		// Holds the last dashboard visited, for the log message; it stays null if the failure
		// happens before the loop.
		UUID currentDasboard = null;
		try {
			GlobalStorageSystem globalStorageSystem = transactionalMigrationIndexLayer.openGlobalStorageSystem();
			DashboardIndex dashboardIndex = globalStorageSystem.openGlobalIndex(DashboardIndex.class);
			SetMap<UUID, PublicProjectId> dashboardWithProjects = new SetMap<>();

			ProjectDashboardsMappingIndex projectDashboardsMappingIndex = globalStorageSystem
					.openGlobalIndex(ProjectDashboardsMappingIndex.class);
			for (DashboardDescriptor dashboard : dashboardIndex.getAllDashboards()) {
				currentDasboard = dashboard.getId();
				Set<PublicProjectId> projectsInDashboard = DashboardUtils
						.extractProjectIdsFromDashboard(dashboard.getDescriptor());
				dashboardWithProjects.addAll(dashboard.getId(), projectsInDashboard);
			}

			// Mappings are added in one call after the loop. A storage error in the loop therefore
			// adds none and is only logged.
			projectDashboardsMappingIndex.addProjectDashboardMappings(dashboardWithProjects);
		} catch (StorageException e) {
			LOGGER.error("Error updating mappings of dashboard " + currentDasboard
					+ ". Project(s) of this dashboard may be incomplete.", e);
		}
	}

	/**
	 * Deserializes the given threshold configuration, stores it via the given index.
	 *
	 * This will *not* validate the configuration, so it does not throw a {@link MetricThresholdConfigurationException}.
	 *
	 * A validation must occur after all configurations have been imported as earliest.
	 */
	private static MetricThresholdConfiguration storeThresholdConfigurationWithoutValidation(
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex, byte[] data,
			GlobalStorageSystem globalStorageSystem) throws MigrationException {
		try {
			return MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(
					data, metricThresholdConfigurationIndex, null, null, false, globalStorageSystem);
		} catch (ServiceException e) {
			throw new MigrationException(e.getMessage(), e);
		}
	}

	/**
	 * Validates the given list of imported {@link MetricThresholdConfiguration}s.
	 */
	private static void validateConfigurationsAfterImport(
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			List<MetricThresholdConfiguration> configurationsToValidate,
			GlobalStorageSystem globalStorageSystem)
			throws StorageException, MetricThresholdConfigurationException {
		for (MetricThresholdConfiguration thresholdConfiguration : configurationsToValidate) {
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(
					thresholdConfiguration, null, metricThresholdConfigurationIndex, globalStorageSystem);
		}
	}

	/**
	 * Imports all entries below the given folder prefix using the given
	 * {@code storeEntryFunction} and returns the non-null results.
	 */
	private <T> List<T> importXmlConfigurationEntries(MigratedZipInputStream zis, String folderPrefix,
			CollectionUtils.BiFunctionWithException<String, byte[], T, MigrationException> storeEntryFunction)
			throws IOException, MigrationException, ExecutionCanceledException {
		List<T> result = new ArrayList<>();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			cancelable.verifyNotCanceled();
			String storeName = entry.getName();
			// Directories and archive-tool files are skipped. fileName is the rest of the path
			// after the prefix.
			if (storeName.startsWith(folderPrefix) && !entry.isDirectory() && !isSystemFileEntry(storeName)) {
				byte[] data = FileSystemUtils.readStreamBinary(zis);
				String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
				try {
					T storeEntry = storeEntryFunction.apply(fileName, data);
					// Null results from the store function are dropped from the result but do not
					// stop the loop.
					if (storeEntry != null) {
						result.add(storeEntry);
					}

				} catch (MigrationException e) {
					// Rethrown with the file name added, aborting the remaining entries.
					throw new MigrationException(
							"Error importing configuration '" + fileName + "': " + e.getMessage(), e);
				}
			}
		}

		return result;
	}

	/** Returns version based on the version file present in the ZIP file. */
	public static EStorageSystemVersion extractVersionEntry(ZipArchiveInputStream zis) throws IOException {
		String versionString = ZipFileUtils
				.extractEntryAsString(zis, "Melnevo-Version");
		// A backup without this entry is rejected. The name is trimmed before the enum lookup.
		if (versionString == null) {
			throw new IOException("Missing version entry!");
		}

		EStorageSystemVersion version = EnumUtils.valueOf(EStorageSystemVersion.class, versionString.trim());
		if (version == null) {
			throw new IOException(MelnevoVersionContainer.createInvalidVersionErrorMessage("backup"));
		}

		return version;
	}

	/** Returns the version from file entry, or {@link EBackupZipFileVersion#FILE_VERSION_V1} if no such entry exists. */
	private static EBackupZipFileVersion extractFilePathVersionEntry(ZipArchiveInputStream zis) throws IOException {
		String versionString = ZipFileUtils
				.extractEntryAsString(zis, "Backup-Zip-File-Version");
		// Backups without this entry are treated as the first file version.
		if (versionString == null) {
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}

		EBackupZipFileVersion version = EnumUtils.valueOf(EBackupZipFileVersion.class, versionString);
		if (version == null) {
			throw new IOException("Unknown/unsupported file path version: " + versionString);
		}

		return version;
	}

	/** Imports global data from the given backup input stream. */
	private void importGlobalBackupData(MigratedZipInputStream zis,
			SchemaAwareStorageSystem migratingGlobalStorageSystem, BackupImportStatus.ImportProgress progress)
			throws IOException, ExecutionCanceledException {
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			cancelable.verifyNotCanceled();
			String storeName = entry.getName();
			// Entries with a slash, hidden entries, the metadata entries and the custom-findings
			// JSON files are not global stores.
			if (!isStoreFile(storeName)) {
				continue;
			}

			progress.setStatusMessage("Importing " + storeName);
			try {
				importGlobalStore(zis, entry.getName(), storeName, migratingGlobalStorageSystem);
			} catch (SolmeRioException | IOException e) {
				// Any failing global store aborts the global import, with the store name in the
				// message.
				throw new IOException("Error importing global store '" + storeName + "'", e);
			}
		}
	}

	/** Determines if the given backup entry is a global store. */
	private static boolean isStoreFile(String pathInsideZipFile) {
		return pathInsideZipFile.indexOf('/') == -1 && !pathInsideZipFile.startsWith(".")
				&& !"Melnevo-Version".equals(pathInsideZipFile)
				&& !"Backup-Zip-File-Version".equals(pathInsideZipFile)
				&& !"Encrypted-Stores".equals(pathInsideZipFile)
				&& !pathInsideZipFile.endsWith(FINDINGS_FILE_PATH_SUFFIX)
				&& !pathInsideZipFile.endsWith(GROUPS_FILE_PATH_SUFFIX);
	}

	/** Imports the given global store entry from the {@link ZipArchiveInputStream}. */
	private void importGlobalStore(MigratedZipInputStream zis, String zipEntryName, String storeName,
			SchemaAwareStorageSystem globalStorageSystem) throws SolmeRioException, IOException, ExecutionCanceledException {
		// Stores the migrator excludes are skipped silently, leaving their data unread.
		if (!storageMigrator.shouldImportStore(storeName)) {
			return;
		}

		if (!globalStorageSystem.hasIndex(storeName)) {
			// An unknown global store aborts the import with an unchecked exception.
			throw new InternalServerErrorException("Store '" + storeName + "' from backup not configured");
		}

		importStore(zis, zipEntryName, globalStorageSystem.openStore(storeName));
	}

	/**
	 * Import all projects.
	 *
	 * @param backupImportStatus used to gather information about the imported
	 *                           projects.
	 */
	private void importProjects(List<ProjectConfiguration> projectConfigurations, BackupImportStatus backupImportStatus)
			throws IOException, StorageException, ExecutionCanceledException, MigrationException {
		// Without project creation, data is only imported into projects that already resolve by
		// public ID.
		if (parameters.getBackupImportOptions().isCreateProjects()) {
			createProjectsFromBackup(projectConfigurations, transactionalMigrationIndexLayer, parameters, backupImportStatus);
		}
		importProjectBackupData(backupImportStatus);
	}

	/**
	 * Create all projects based on the project configurations from the backup.
	 */
	private void createProjectsFromBackup(List<ProjectConfiguration> projectConfigurations, IndexLayer indexLayer,
			BackupReadingParameters parameters, BackupImportStatus backupImportStatus)
			throws StorageException, ExecutionCanceledException {
		// Projects without a parent are created first, so parent projects exist before their
		// children. Numbering continues across both calls: with 3 parents and 2 children, the
		// children report 4/5 and 5/5.
		List<ProjectConfiguration> projectsWithoutParent = CollectionUtils.filter(projectConfigurations,
				projectConfiguration -> projectConfiguration.getParentProjectId() == null);
		List<ProjectConfiguration> projectsWithParent = CollectionUtils.filter(projectConfigurations,
				projectConfiguration -> projectConfiguration.getParentProjectId() != null);

		createProjects(projectsWithoutParent, indexLayer, parameters, backupImportStatus, projectConfigurations.size(),
				0);
		createProjects(projectsWithParent, indexLayer, parameters, backupImportStatus, projectConfigurations.size(),
				projectsWithoutParent.size());
	}

	/**
	 * Retrieves the project configuration, if the import mode and options require
	 * it.
	 */
	private List<ProjectConfiguration> getProjectConfigurationsIfNeeded(MigratedZipInputStream zis,
			BackupImportStatus backupImportStatus)
			throws IOException, MigrationException {
		if (parameters.getBackupImportOptions().isCreateProjects()) {
			return getProjectConfigurations(zis, backupImportStatus);
		} else {
			// If projects shall not be created during initial import, no project
			// configurations are needed, since the data will only be imported to existing
			// projects.
			return Collections.emptyList();
		}
	}

	/**
	 * Retrieves all {@link ProjectConfiguration}s from the given backup input
	 * stream.
	 */
	private List<ProjectConfiguration> getProjectConfigurations(MigratedZipInputStream zis,
			BackupImportStatus backupImportStatus) throws IOException, MigrationException {
		List<ProjectConfiguration> projectConfigurations = new ArrayList<>();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			// Only entries ending in "/Project-Config" outside the global data prefixes are read
			// as project configurations.
			if (!isGlobalDataPath(entry.getName()) && entry.getName().endsWith(PROJECT_CONFIG_SUFFIX)) {
				byte[] data = FileSystemUtils.readStreamBinary(zis);
				ProjectConfiguration projectConfiguration;
				try {
					projectConfiguration = MelnevoVersionContainer.fromXml(data, ProjectConfiguration.class,
							EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");
				} catch (ServiceException e) {
					throw new MigrationException(e.getMessage(), e);
				}

				BackupImportStatus.ImportProgress projectStatus = backupImportStatus
						.getOrCreateProjectStatus(projectConfiguration.getPrimaryPublicId().toString());
				// The folder is the first path segment. It must equal the internal ID or one of
				// the public IDs; otherwise the project is marked failed and its configuration is
				// not returned.
				String[] parts = entry.getName().split("/");
				String folderName = parts[0];
				if (!folderName.equals(projectConfiguration.getInternalId().toString())
						&& !projectConfiguration.getPublicIds().contains(new PublicProjectId(folderName))) {
					projectStatus.setFailed("Project ID in Project-Config ("
							+ projectConfiguration.getInternalId() + ") does not match folder name ("
							+ folderName + ")");
				} else {
					// Ensure this project is not imported twice, when the same project is mapped
					// multiple times via public IDs.
					projectConfiguration.setPublicIds(projectConfiguration.getPublicIds()
							.stream()
							.distinct()
							.collect(Collectors.toList()));

					updateMinimumProjectConfigurationVersion(data);
					projectConfigurations.add(projectConfiguration);
				}
			}
		}
		// Clashes can only be detected after every configuration has been read. The renames
		// recorded here are applied again when project stores are matched to projects.
		projectConfigurations = resolvePublicIdClashes(projectConfigurations);
		return projectConfigurations;
	}

	/** Updates the minimum imported project configuration version, if the given raw project configurations contains an older version. */
	private void updateMinimumProjectConfigurationVersion(byte[] data) {
		Optional<EProjectConfigurationVersion> projectConfigurationVersion = MelnevoVersionContainer
				.extractVersion(data, EProjectConfigurationVersion.CURRENT_VERSION);
		// A configuration without a readable version leaves the minimum unchanged. Example:
		// versions 26 and 27 in a backup leave 26 as the minimum.
		if (projectConfigurationVersion.isPresent() && projectConfigurationVersion.get().ordinal() < minimumSourceProjectConfigurationVersion.ordinal()) {
			minimumSourceProjectConfigurationVersion = projectConfigurationVersion.get();
		}
	}

	/**
	 * If we detect a public ID clash during import, the {@link #clashingProjectIdMappings} will hold the mapping of the
	 * old ID that is now no longer used to a new unique ID that was assigned to the clashing project.
	 */
	private List<ProjectConfiguration> resolvePublicIdClashes(List<ProjectConfiguration> projectConfigurations) {
		List<PublicProjectId> allPublicIds = projectConfigurations.stream()
				.map(ProjectConfiguration::getPublicIds)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());

		CounterSet<PublicProjectId> idCounterSet = new CounterSet<>(allPublicIds);
		// Only the first clashing ID found is handled per call. Any remaining ones are handled by
		// the recursive call below.
		PublicProjectId clashingProjectId = idCounterSet.getKeys()
				.stream()
				.filter(publicId -> idCounterSet.getValue(publicId) > 1)
				.findFirst()
				.orElse(null);
		if (clashingProjectId == null) {
			return projectConfigurations;
		}
		Set<PublicProjectId> existingIds = new HashSet<>(allPublicIds);
		// Sorts by number of public IDs, fewest first, so projects with fewer IDs are renamed and
		// the one with the most IDs keeps the clashing ID. The distinct step in
		// getProjectConfigurations ensures that a count above 1 means several projects, not one
		// project listing the ID twice.
		List<ProjectConfiguration> result = CollectionUtils.sort(projectConfigurations,
				Comparator.comparingInt(o -> o.getPublicIds().size()));
		int clashingProjectCount = idCounterSet.getValue(clashingProjectId);

		// Runs count minus 1 times. Each pass renames the first remaining holder, which then no
		// longer contains the ID. Example: "a" held by configs with 1, 1 and 2 public IDs becomes
		// "a_shadowed", then "a_shadowed_2", and the third config keeps "a".
		for (int i = 1; i < clashingProjectCount; i++) {
			PublicProjectId renamedProjectId = createNonClashingProjectId(clashingProjectId, existingIds);

			ProjectConfiguration clashingConfiguration = result.stream()
					.filter(projectConfiguration -> projectConfiguration.getPublicIds().contains(clashingProjectId))
					.findFirst().get();

			List<PublicProjectId> publicIds = new ArrayList<>(clashingConfiguration.getPublicIds());
			publicIds.remove(clashingProjectId);
			publicIds.add(renamedProjectId);
			clashingConfiguration.setPublicIds(publicIds);
			existingIds.add(renamedProjectId);
			clashingProjectIdMappings.put(clashingProjectId, renamedProjectId);
		}
		// Each round removes all clashes of one ID, and the new IDs are added to existingIds. The
		// recursion therefore ends once no ID occurs more than once.
		return resolvePublicIdClashes(result);
	}

	private static PublicProjectId createNonClashingProjectId(PublicProjectId clashingProjectId,
			Set<PublicProjectId> existingProjectIds) {
		// Example: for "x", tries "x_shadowed", then "x_shadowed_2", "x_shadowed_3" and so on,
		// until the name is in neither the backup's IDs nor earlier renames.
		PublicProjectId nonClashingProjectId = new PublicProjectId(clashingProjectId + "_shadowed");
		int i = 2;
		while (existingProjectIds.contains(nonClashingProjectId)) {
			nonClashingProjectId = new PublicProjectId(clashingProjectId + "_shadowed_" + i++);
		}
		LOGGER.warn("Found clashing project ID: " + clashingProjectId +
				", renaming to " + nonClashingProjectId);
		return nonClashingProjectId;
	}

	/**
	 * Creates projects from their project configurations.
	 *
	 * @param projectConfigurations             configurations of the projects
	 *                                          that should be created
	 * @param backupImportStatus                used to gather information about
	 *                                          the imported projects.
	 * @param totalNumberOfProjects             the total number projects that
	 *                                          will be created (including the
	 *                                          previously created and the ones
	 *                                          that will be created in this
	 *                                          method)
	 * @param numberOfPreviouslyCreatedProjects the number of projects that have
	 *                                          been imported before this method
	 *                                          was called
	 */
	private void createProjects(List<ProjectConfiguration> projectConfigurations, IndexLayer indexLayer,
			BackupReadingParameters parameters, BackupImportStatus backupImportStatus, int totalNumberOfProjects,
			int numberOfPreviouslyCreatedProjects)
			throws StorageException, ExecutionCanceledException {
		for (int i = 0; i < projectConfigurations.size(); i++) {
			cancelable.verifyNotCanceled();
			ProjectConfiguration projectConfiguration = projectConfigurations.get(i);
			// The migration needs the index layer and so runs here, right before each project is
			// created.
			postprocessProjectConfigurationMigrations(indexLayer, projectConfiguration);
			BackupImportStatus.ImportProgress projectStatus = backupImportStatus
					.getOrCreateProjectStatus(projectConfiguration.getPrimaryPublicId().toString());
			String projectDetails = projectConfiguration.getName() + " (" + (i + 1 + numberOfPreviouslyCreatedProjects)
					+ "/" + totalNumberOfProjects + ")";
			try {
				// Validation is skipped when the import options ask for it.
				new ProjectCreator(indexLayer, parameters.getSpecificationLoader(), Optional.empty(),
						ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(
						projectConfiguration, !parameters.getBackupImportOptions().isSkipValidation(), false);
				backupImportStatus.addImportedProject(projectConfiguration.getPrimaryPublicId().toString());
				projectStatus.setStatusMessage("Project created, waiting for data import");
				backupImportStatus.info("Imported project: " + projectDetails);
			} catch (ProjectConfigurationException | TriggerCompilationException e) {
				projectStatus.setFailed(e.getMessage());
				LOGGER.error("Exception during project creation.", e);
				backupImportStatus.error("Failed to import project: " + projectDetails);
			}
		}
	}

	/** Performs any migrations on the imported project configuration meta data, which needs a {@link IndexLayer}. */
	private void postprocessProjectConfigurationMigrations(IndexLayer indexLayer, ProjectConfiguration projectConfiguration) throws StorageException {
		// Uses the lowest configuration version over all backup projects. If any project is older
		// than the current version, this migration runs for every created project.
		if (this.minimumSourceProjectConfigurationVersion.ordinal() < EProjectConfigurationVersion.CURRENT_VERSION.ordinal()) {
			ProjectVersion27GitHubConnectorMigration.replacePlaceHolderWithURL(indexLayer.openGlobalIndex(ServerOptionIndex.class), projectConfiguration);
		}
	}

	/**
	 * Imports project backup data from the given backup input stream.
	 *
	 * @param backupImportStatus used to gather information about the imported
	 *                           projects
	 */
	private void importProjectBackupData(BackupImportStatus backupImportStatus)
			throws IOException, StorageException, ExecutionCanceledException, MigrationException {
		MigratedZipInputStream zis = getMigratedInputStreamWithReset();
		MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator = new MigrateVersion117WriteSapSystemIdToSapSystemConnection(
				encryptedEntryNames, decryptionKey, transactionalMigrationIndexLayer);

		// Includes every project folder found in the backup, even one holding only a
		// Project-Config entry.
		for (PublicProjectId projectId : getProjectIds(zis)) {
			cancelable.verifyNotCanceled();
			ProjectIndex projectIndex = transactionalMigrationIndexLayer.openProjectIndex();

			// We check if there was a public ID clash on project import and we renamed the project.
			// So we need to use the renamed project ID now, such that the data gets imported into the renamed project.
			if (clashingProjectIdMappings.containsKey(projectId)) {
				// Folder IDs that were renamed because of a clash are replaced by their new IDs.
				projectId = clashingProjectIdMappings.get(projectId);
			}

			Optional<ProjectInfo> projectInfo = Optional.ofNullable(projectIndex.resolveProject(projectId.toString()));

			// Folders that match neither a created nor an existing project are logged and skipped.
			if (projectInfo.isEmpty()) {
				LOGGER.error("Ignored store for non-existing project " + projectId);
				continue;
			}
			BackupImportStatus.ImportProgress progress = backupImportStatus
					.getOrCreateProjectStatus(projectInfo.get().getPrimaryPublicId().toString());
			importStoresForProject(projectInfo.get(), progress, sapSystemIdMigrator);
			SchedulerCommunicator.sendSchedulerCommand(
					parameters.getIndexLayer().getMessageBroker(),
					ESchedulerCommand.RELOAD
			);
		}
	}

	/**
	 * Imports all stores contained in the backup zip file for the given project.
	 *
	 * @param projectInfo             information on the project
	 * @param projectImportProgress   contains the meta-data for project import, to
	 *                                be filled with information obtained during
	 *                                the import of the project
	 */
	private void importStoresForProject(ProjectInfo projectInfo, BackupImportStatus.ImportProgress projectImportProgress,
			MigrateVersion117WriteSapSystemIdToSapSystemConnection sapSystemIdMigrator)
			throws IOException, StorageException, ExecutionCanceledException, MigrationException {
		// Projects marked failed earlier, through a folder mismatch or a failed creation, get no
		// stores imported.
		if (projectImportProgress.getStatus() == EBackupStatus.FAILURE) {
			return;
		}

		IStorageMigrator.MigrationContext migrationContext = getMigrationContext(projectInfo.getPrimaryPublicId());
		SchemaAwareStorageSystem migratingProjectStorageSystem = migratorStorageSystemProvider.openProjectStorageSystem(
				projectInfo.getInternalId().toString());

		// The whole archive is scanned again for every project, and entries of other projects are
		// skipped below.
		MigratedZipInputStream zis = getMigratedInputStreamWithReset();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			cancelable.verifyNotCanceled();
			Optional<Pair<PublicProjectId, String>> maybeProjectAndStoreName = getProjectAndStoreName(entry);
			if (maybeProjectAndStoreName.isEmpty()) {
				continue;
			}
			Pair<PublicProjectId, String> projectAndStoreName = maybeProjectAndStoreName.get();
			PublicProjectId projectIdFromEntry = projectAndStoreName.getFirst();

			// We check if there was a public ID clash on project import and we renamed the project.
			// So we need to use the renamed project ID now, such that the data gets imported into the renamed project,
			// and not the one that collided.
			if (clashingProjectIdMappings.containsKey(projectIdFromEntry)) {
				projectIdFromEntry = clashingProjectIdMappings.get(projectIdFromEntry);
			}

			String storeNameFromEntry = projectAndStoreName.getSecond();

			if (projectInfo.getPublicIds().contains(projectIdFromEntry)
					&& storageMigrator.shouldImportStore(storeNameFromEntry)) {
				projectImportProgress.setStatusMessage("Importing store " + storeNameFromEntry + " ...");
				try {
					// project-options stores from storage versions below 117 go through the SAP
					// system ID migration instead of the plain import.
					if (storeNameFromEntry.equals("project-options") && sourceVersion.ordinal() < EStorageSystemVersion.STORAGE_SYSTEM_V117.ordinal()) {
						sapSystemIdMigrator.importProjectOptionsStoreAndMigrateSapSystemId(zis, entry.getName(),
								projectIdFromEntry, migratingProjectStorageSystem, storeNameFromEntry, projectImportProgress);
					} else {
						importProjectStore(zis, entry.getName(), projectIdFromEntry, projectInfo.getInternalId(),
								migratingProjectStorageSystem, migrationContext, storeNameFromEntry);
					}
				} catch (StorageException | IOException e) {
					// Any failing store aborts the whole import, not just this project.
					throw new IOException(
							"Error importing store '" + storeNameFromEntry + "' for project " + projectImportProgress.getProject(), e);
				}
			}
		}

		// Pending migrations are flushed before the project is reported as complete.
		storageMigrator.flushBatchMigrationsForOpenStorageSystems();

		projectImportProgress.setStatusMessage("Import completed");
		projectImportProgress.setStatus(EBackupStatus.SUCCESS);
	}

	/** Returns a migration context containing the already created configuration of the given project. */
	private IStorageMigrator.MigrationContext getMigrationContext(PublicProjectId projectId) throws StorageException {
		MetaIndex projectMetaIndex = transactionalMigrationIndexLayer.openProjectStorageSystem(projectId)
				.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// The configuration must already be in the project's meta index, either created by this
		// import or already present.
		CCSMAssert.isNotNull(projectConfiguration, () -> "Project configuration for project not created before import of project stores: " + projectId);
		IStorageMigrator.MigrationContext migrationContext = new IStorageMigrator.MigrationContext();
		migrationContext.add(projectConfiguration);
		return migrationContext;
	}

	/** Returns a migration context containing a list with all project configurations in the backup. */
	private static IStorageMigrator.MigrationContext getMigrationContext(List<ProjectConfiguration> projectConfigurations) {
		IStorageMigrator.MigrationContext migrationContext = new IStorageMigrator.MigrationContext();
		migrationContext.add(Collections.unmodifiableList(projectConfigurations));
		return migrationContext;
	}

	/**
	 * Lists the IDs of all projects that have stores to be imported in the backup
	 * zip file.
	 */
	private static Set<PublicProjectId> getProjectIds(MigratedZipInputStream zis)
			throws IOException, StorageException {
		Set<PublicProjectId> result = new HashSet<>();
		ZipArchiveEntry entry;
		while ((entry = zis.getNextZipEntry()) != null) {
			String entryName = entry.getName();
			if (isProjectEntry(entry)) {
				result.add(parseProjectAndStoreName(entryName).getFirst());
			}
		}

		return result;
	}

	/**
	 * If the given entry is a store inside a project folder (and not one of the
	 * project configuration files), the project ID and store name are extracted
	 * from the entry and returned. Otherwise, an empty Optional is returned.
	 *
	 * @throws StorageException if the entry does seem to be a project store even
	 *                          though its path is wrong
	 */
	private static Optional<Pair<PublicProjectId, String>> getProjectAndStoreName(ZipArchiveEntry entry)
			throws StorageException {
		String entryName = entry.getName();
		// Project-Config entries are project entries too, but they hold no store.
		if (isProjectEntry(entry) && !entryName.endsWith(PROJECT_CONFIG_SUFFIX)) {
			return Optional.of(parseProjectAndStoreName(entryName));
		}
		return Optional.empty();
	}

	/** Returns if the given zip entry is a project entry. */
	private static boolean isProjectEntry(ZipArchiveEntry entry) {
		if (entry.isDirectory()) {
			return false;
		}

		String entryName = entry.getName();

		// A project entry needs a slash and must not be global data, an archive-tool file or a
		// custom findings or metrics file.
		return entryName.contains("/") && !isGlobalDataPath(entryName) && !isSystemFileEntry(entryName)
				&& !entryName.startsWith(CUSTOM_FINDINGS_FOLDER) && !entryName.startsWith("custom-external-metrics");
	}

	/** Returns public project ID and the store name of the given project store path. */
	private static Pair<PublicProjectId, String> parseProjectAndStoreName(String entryName)
			throws StorageException {
		String[] parts = entryName.split("/");
		// Exactly two segments are required. "proj/findings" gives ("proj", "findings"), while
		// "a/b/c" throws.
		if (parts.length != 2) {
			throw new StorageException("Expected 2 parts in path of project store in backup: " + entryName);
		}

		return new Pair<>(new PublicProjectId(parts[0]), parts[1]);
	}

	/** Returns if the given path is a global data path or global store. */
	private static boolean isGlobalDataPath(String zipEntryName) {
		return StringUtils.startsWithOneOf(zipEntryName, BackupWriter.GLOBAL_DATA_PREFIXES);
	}

	/** Returns if the given entry name seems to be that of a system file. */
	private static boolean isSystemFileEntry(String entryName) {
		return entryName.startsWith("__MACOSX") || entryName.endsWith(".DS_Store") || entryName.endsWith("~");
	}

	/** Imports a single project store from the given zip file. */
	private void importProjectStore(MigratedZipInputStream zis, String zipEntryName, PublicProjectId publicProjectId,
			InternalProjectId internalProjectId, SchemaAwareStorageSystem migratingProjectStorageSystem,
			IStorageMigrator.MigrationContext migrationContext, String storeName) throws StorageException, IOException, ExecutionCanceledException {
		// An unconfigured store is only logged, and its entry is left unread.
		if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			LOGGER.error("Ignored store " + storeName + " (not configured in project " + publicProjectId + ")");
		} else if (!parameters.getBackupImportOptions().isCreateProjects()
				&& isStoreIgnoredForIncrementalUpdate(storeName)) {
			// Some stores are only imported when the projects are created by the import.
			LOGGER.info("Ignored store " + storeName + " as this is only imported when project does not yet exist.");
		} else if (isExternalUploadStore(storeName)
				&& !EFeatureToggle.DISABLE_AUTO_REPAIR_INCONSISTENT_COMMITS_ON_BACKUP_IMPORT.isEnabled()) {
			importExternalUploadIndex(zis, zipEntryName, publicProjectId, internalProjectId,
					transactionalMigrationIndexLayer.openProjectStorageSystem(publicProjectId), migrationContext,
					storeName);
		} else {
			// zipEntryName is passed on because encryption is looked up by entry name.
			importStore(zis, zipEntryName, migratingProjectStorageSystem.openStore(storeName));
		}
	}

	/** Returns if the given store name is ignored for incremental updates. */
	private static boolean isStoreIgnoredForIncrementalUpdate(String storeName) {
		// Git repository infos are only imported for newly created projects
		return storeName.endsWith("git-repository-infos");
	}

	/**
	 * Imports a single store from the backup stream.
	 * <p>
	 * Checks if the entry name was encrypted and, if yes, handles IO/decryption
	 * accordingly
	 */
	private void importStore(MigratedZipInputStream zis, String zipEntryName, IStore store)
			throws StorageException, IOException, ExecutionCanceledException {
		// Listed names come from the Encrypted-Stores entry and are matched against the zip entry
		// name, not the store name. Entries not listed still go through the size heuristic.
		if (encryptedEntryNames.contains(zipEntryName)) {
			importEncryptedStore(zis, store);
		} else {
			// The buffer may already hold bytes taken from zis. From here on, both branches must
			// read through in or din, never zis directly.
			BufferedInputStream in = new BufferedInputStream(zis);
			DataInputStream din = new DataInputStream(in);
			if (isLikelyEncrypted(in, din)) {
				// Passes the reset buffered stream rather than zis, so the 4 peeked bytes are part
				// of the decrypted data.
				importEncryptedStore(in, store);
			} else {
				StorageUtils.importStore(store, din, cancelable);
			}
		}
	}

	/** Heuristically detects whether the store data is encrypted, based on the size of the first key. */
	public static boolean isLikelyEncrypted(BufferedInputStream in, DataInputStream din) throws IOException {
		// Marks 5 bytes ahead but only 4 are read. readInt throws EOFException if the entry holds
		// fewer than 4 bytes. Worked examples of the first int: 00 00 01 00 is 256 and reads as
		// plain; 01 00 00 00 is 16,777,216 and counts as encrypted; FF FF FF FF is -1 and reads as
		// plain; FF FF FF FE is -2 and counts as encrypted.
		in.mark(5);
		int firstKeySize = din.readInt();
		in.reset();
		// Only a first int from 0 to 0xFFFFFF, or exactly -1, is taken as plain store data. Every
		// other value is treated as encrypted.
		return firstKeySize >= 0x1000000 || firstKeySize < -1;
	}

	/**
	 * Decrypts the store data read from the given stream with the
	 * {@link #decryptionKey} and imports it into the given store.
	 */
	private void importEncryptedStore(InputStream in, IStore store)
			throws IOException, StorageException, ExecutionCanceledException {
		// The whole encrypted entry is read into memory before it is decrypted.
		byte[] data = FileSystemUtils.readStreamBinary(in);
		byte[] decrypted = EncryptedStorageHandler.decrypt(data, decryptionKey);
		try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(decrypted))) {
			StorageUtils.importStore(store, din, cancelable);
		}
	}

	/**
	 * Restores the given external upload index to a temporary storage system,
	 * attempts an automatic inconsistency repair and then merges it with an existing
	 * index on the current instance.
	 */
	private void importExternalUploadIndex(MigratedZipInputStream zis, String zipEntryName,
			PublicProjectId publicProjectId, InternalProjectId internalProjectId,
			SchemaAwareStorageSystem existingUpToDateProjectStorageSystem,
			IStorageMigrator.MigrationContext migrationContext, String storeName)
			throws IOException, StorageException, ExecutionCanceledException {
		// The upload store is restored into a scratch single-store system first. This lets it be
		// validated and, if needed, repaired before it replaces data in the project storage.
		IStorageSystem temporaryStorageSystem = new PartitionedStorageSystem.SingleStoreBasedStorageSystem(
				storeFactory.create(), 0);

		// copy the _meta store into the temporary storage system
		StorageUtils.copyStore(existingUpToDateProjectStorageSystem.openStore("_meta"),
				temporaryStorageSystem.openStore("_meta"));

		// A separate migrator is used so that its flush only affects the temporary storage system,
		// not the import-wide storageMigrator.
		StorageMigrator migrator = new StorageMigrator(sourceVersion, storeFactory,
				StorageMigrationRegistry.MELNEVO_INSTANCE);

		// Open the store using StorageMigrator to restore migrated data to the
		// temporary storage system.
		IStore migratingImportStore = migrator.decorate(new SingleStorageSystemProvider(temporaryStorageSystem))
				.openProjectStorageSystem(internalProjectId.toString())
				.openStore(storeName);

		importStore(zis, zipEntryName, migratingImportStore);
		// Pending batch migrations must be flushed before reading migratedStore, or the temporary
		// system may not yet hold all migrated data.
		migrator.flushBatchMigrationsForOpenStorageSystems();
		IStore migratedStore = temporaryStorageSystem.openStore(storeName);
		IStore existingStore = existingUpToDateProjectStorageSystem.openStore(storeName);
		// Keeps a copy of the project's store as it was before the backup data overwrote it, for
		// the repair branch below.
		IStore tempOriginalStore = storeFactory.create();
		StorageUtils.copyStore(existingStore, tempOriginalStore);

		// replace store with migrated store
		StorageUtils.copyStore(migratedStore, existingStore);

		// validate store - it might need a repair
		CompressingStore compressingOutputStore = new CompressingStore(existingStore);
		Map<String, Long> inconsistentCommitsByBranch = ExternalAnalysisResultIndexRepairer.validateStore(compressingOutputStore,
				parameters.getLogger());
		if (inconsistentCommitsByBranch.isEmpty()) {
			// Nothing to do here, we just copied the migrated store into
			// the permanent storage system
			return;
		}

		LOGGER.warn("Attempting to repair inconsistency in store " + storeName + " during import of "
				+ publicProjectId);
		ExternalAnalysisResultIndexRepairer.performRollbackForInconsistentBranches(compressingOutputStore,
				inconsistentCommitsByBranch);
		// Restores the pre-import content before merging, so the merge starts from the existing
		// data rather than the overwritten store.
		StorageUtils.copyStore(tempOriginalStore, existingStore);

		// When projects are not created by this import, the repairer is told the project must
		// already exist on the instance.
		boolean projectIsExpectedToExist = !parameters.getBackupImportOptions().isCreateProjects();
		ExternalAnalysisResultIndexRepairer.merge(inconsistentCommitsByBranch, new CompressingStore(migratedStore),
				existingUpToDateProjectStorageSystem, parameters.getIndexLayer(), internalProjectId,
				projectIsExpectedToExist, storeName, getUploadIndexClass(storeName));
	}

	/**
	 * Returns whether the given store is a type of store we can try to "repair" if it's inconsistent.
	 */
	private static boolean isExternalUploadStore(String storeName) {
		return UPLOAD_STORES.containsKey(storeName);
	}

	/**
	 * Returns either an {@link ExternalAnalysisResultIndex}, {@link
	 * ElementReviewUploadIndex}, {@link FindingBlacklistStagingIndex} or
	 * {@link ExternalArchitectureUploadIndex} class, based on the given store name
	 */
	private static <COMMIT extends Serializable> Class<? extends ExternalUploadIndexBase<COMMIT>> getUploadIndexClass(
			String storeName) {
		// Unchecked cast. Only called for names that isExternalUploadStore accepted, so the map
		// lookup is not null here.
		return (Class<? extends ExternalUploadIndexBase<COMMIT>>) UPLOAD_STORES.get(storeName);
	}

	/**
	 * Returns the path inside the ZIP file of the JSON file containing the
	 * external finding descriptions for the given {@link EAnalysisTool}.
	 */
	public static String getExternalFindingDescriptionsPath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, FINDINGS_FILE_PATH_SUFFIX);
	}

	/**
	 * Returns the path inside the ZIP file of the JSON file containing the group
	 * descriptions for the external findings for the given {@link
	 * EAnalysisTool}.
	 */
	public static String getExternalFindingGroupsPath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, GROUPS_FILE_PATH_SUFFIX);
	}

	/**
	 * Returns the path inside the ZIP file of the file containing data for the
	 * given {@link EAnalysisTool}.
	 */
	private static String getExternalFilePath(EAnalysisTool externalTool, String suffix) {
		// Example: a tool constant FOO_BAR gives
		// "custom-external-findings/foo-bar-finding-groups.json".
		return CUSTOM_FINDINGS_FOLDER + "/" + externalTool.name().toLowerCase().replaceAll("_", "-")
				+ suffix;
	}
}
