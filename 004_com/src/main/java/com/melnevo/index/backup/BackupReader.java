package com.melnevo.index.backup;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.BackupImportStatus.EImportStatus;
import com.melnevo.index.backup.BackupImportStatus.ImportProgress;
import com.melnevo.index.backup.write.BackupWriter;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.MetricThresholdConfigurationUtils;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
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
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.SingleStorageSystemProvider;
import org.solmerio.engine.index.migration.StorageMigrationRegistry;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.leveldb.LevelDBStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StoreFactory;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads data from a backup ZIP file and imports it into a Melnevo service
 * instance.
 */
public class BackupReader {

	/** The file suffix of a project configuration in the backup zip file. */
	private static final String PROJECT_CONFIG_SUFFIX = "/Project-Config";

	/** Common parameters. */
	private final BackupReadingParameters parameters;

	/**
	 * The backup file versions newer than the archive's own version. Filled in performImport
	 * before the first reset.
	 */
	private List<EBackupZipFileVersion> backupFileVersions;

	/**
	 * The storage system version of the backup. Migrations start from this version.
	 */
	private EStorageSystemVersion sourceVersion;

	private IStorageSystemProvider rootStorageSystemProvider;

	/**
	 * The storage layer of the import's caller on {@link #rootStorageSystemProvider}, sharing its caches and message
	 * broker.
	 */
	private StorageLayer rootStorageLayer;

	private StorageMigrator.SchemaAwareMigratedStorageSystemProvider migratorStorageSystemProvider;

	private StorageMigrator storageMigrator;

	/**
	 * Set to the caller's stream in performImport. Every pass resets it to the mark set in
	 * extractVersion.
	 */
	private InputStream zipFileInputStream;

	private StoreFactory storeFactory;

	/** Constructor. */
	public BackupReader(BackupReadingParameters parameters) {
		// Every field except parameters is set in performImport, in the order the later steps
		// depend on.
		this.storeFactory = null;
		this.zipFileInputStream = null;
		this.backupFileVersions = null;
		this.sourceVersion = null;
		this.rootStorageSystemProvider = null;
		this.migratorStorageSystemProvider = null;
		this.storageMigrator = null;
		this.parameters = parameters;
	}

	/**
	 * Imports data from the given ZIP input stream according to the given
	 * parameters. Reading occurs within one transaction, i.e. the method can only be
	 * executed if there is no concurrent modification to the same index.
	 * <p>
	 * <b>Warning:</b> the input stream must support marking (see
	 * {@link InputStream#markSupported()}), since the stream needs to be read
	 * several times.
	 * <p>
	 * <b>Note:</b> The caller is responsible for closing the given input stream.
	 */
	public static BackupImportStatus importBackupData(InputStream inputStream, BackupReadingParameters parameters)
			throws IOException, ServiceException, SolmeRioException {
		// Only this variant finishes the status. The three-argument variant leaves it open so that
		// a caller can continue using it.
		BackupImportStatus status = importBackupData(inputStream, parameters,
				new BackupImportStatus(new BackupImportOptions()));
		status.finish();
		return status;
	}

	/**
	 * Same as {@link #importBackupData(InputStream, BackupReadingParameters)},
	 * but with an existing backupImportStatus object given that will be continued
	 * in this method.
	 */
	public static BackupImportStatus importBackupData(InputStream inputStream, BackupReadingParameters parameters,
			BackupImportStatus backupImportStatus) throws IOException, ServiceException, SolmeRioException {
		// A new reader is used for each import because its fields hold per-import state.
		return new BackupReader(parameters).importBackupData(inputStream, backupImportStatus);
	}

	/** See {@link #importBackupData(InputStream, BackupReadingParameters)} */
	public BackupImportStatus importBackupData(InputStream inputStream, BackupImportStatus backupImportStatus)
			throws IOException, ServiceException, SolmeRioException {

		// Every import step rereads the archive from its start through reset(), which requires
		// mark support.
		CCSMAssert.isTrue(inputStream.markSupported(), "May only use with stream that supports marking!");

		EBackupZipFileVersion filePathVersion = extractVersion(inputStream, backupImportStatus);
		File temporaryStorageDirectory = createTemporaryStorageDirectory(parameters);
		try {
			LevelDBStorageSystem temporaryStorageSystem = new LevelDBStorageSystem(temporaryStorageDirectory, 100);
			this.storeFactory = new StoreFactory(temporaryStorageSystem);
			try {
				// The temporary LevelDB system backs the StoreFactory used by the transaction
				// handler and the migrator. It is closed before its directory is deleted, even if
				// the import throws.
				performImport(inputStream, backupImportStatus, filePathVersion);
			} finally {
				temporaryStorageSystem.close();
			}
		} finally {
			FileSystemUtils.deleteRecursively(temporaryStorageDirectory);
		}

		// This runs after the temporary storage has been removed, even when the import was rolled
		// back.
		ProjectIndex.invalidateAliasCache();

		return backupImportStatus;
	}

	/**
	 * Returns {@link MigratedZipInputStream} instance of the entire backup ZIP
	 * archive where all stores are migrated.
	 * <p>
	 * This method will call <code>reset()</code> on {@link #zipFileInputStream}, and
	 * thus neither it nor any previous instance of the
	 * {@link MigratedZipInputStream} should ever be used once this method has been
	 * called.
	 */
	private MigratedZipInputStream getMigratedInputStreamWithReset() throws IOException {
		// Every pass over the archive starts here. Any MigratedZipInputStream handed out earlier
		// shares the same underlying stream, so it is stale after this reset.
		zipFileInputStream.reset();
		return new MigratedZipInputStream(zipFileInputStream, backupFileVersions);
	}

	private void performImport(InputStream inputStream, BackupImportStatus backupImportStatus,
			EBackupZipFileVersion filePathVersion)
			throws InternalServiceException, IOException, ServiceException, SolmeRioException {
		TransactionHandler transactionHandler = new TransactionHandler(storeFactory);

		// Initialize-state-section
		{
			// These two fields must be set before the first getMigratedInputStreamWithReset()
			// call, which reads both of them.
			backupFileVersions = getNewerBackupFileVersions(filePathVersion);
			zipFileInputStream = inputStream;
			sourceVersion = extractVersionEntry(getMigratedInputStreamWithReset());
			// Writes through this provider join the transaction, so commit() or rollback() below
			// covers the global, project and shadow-mode writes made through it.
			rootStorageLayer = parameters.getStorageLayer().decorate(transactionHandler);
			rootStorageSystemProvider = rootStorageLayer.getRawStorageSystemProvider();
			storageMigrator = new StorageMigrator(sourceVersion, storeFactory,
					StorageMigrationRegistry.MELNEVO_INSTANCE);
			// The migrator decorates the transactional provider, so migrated writes are part of
			// the same transaction. Stores must be opened through this provider to be migrated
			// from sourceVersion on the fly.
			migratorStorageSystemProvider = storageMigrator.decorate(rootStorageSystemProvider);

			backupImportStatus.info("Backup storage system version: " + sourceVersion);
		}

		// Import-section
		{
			if (parameters.getBackupImportOptions().isImportGlobalData()) {
				// A false result only reflects a FAILURE status recorded on the global progress.
				// In that case nothing is committed, no projects are imported and the scheduler is
				// not reloaded.
				if (!importGlobalData(backupImportStatus)) {
					transactionHandler.rollback();
					return;
				}
				// Pending batched migrations are flushed before the dashboard index is read, so
				// the mapping step sees the imported dashboards.
				storageMigrator.flushBatchMigrationsForOpenStorageSystems();
				updateDashboardProjectMappings();
			}
			importProjects(backupImportStatus);
			activateShadowMode();
		}

		// Commit-results-section
		{
			// The commit happens before the scheduler reload, which writes through the undecorated
			// provider outside the transaction.
			transactionHandler.commit();

			// Trigger a reload of the scheduler
			backupImportStatus.setStatusMessage("Commiting results to storage system...");
			WorkerIndex workerIndex = IndexUtils.getGlobalPartition(parameters.getStorageSystemProvider())
					.openGlobalIndex(WorkerIndex.class, null);
			workerIndex.getSchedulerCommandAccess().set(ESchedulerCommand.RELOAD);
		}
	}

	private void activateShadowMode() throws StorageException {
		if (!parameters.getBackupImportOptions().isEnableShadowMode()) {
			return;
		}

		ShadowModeOption shadowModeOption = new ShadowModeOption();
		shadowModeOption.enabled = true;
		ServerOptionIndex serverOptionIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider,
				ServerOptionIndex.class);
		// This is written through the transactional provider, so it only takes effect with the
		// commit.
		ServerOptionRegistry.getInstance().putOption("server",
				"ts.shadow-mode", null, shadowModeOption, serverOptionIndex);
	}

	/** Extract version from inside the backup zip file. */
	private static EBackupZipFileVersion extractVersion(InputStream inputStream,
			BackupImportStatus backupImportStatus) throws InternalServiceException, IOException {
		// Marks with the largest read limit so that every later reset() returns to the start of
		// the archive, no matter how many bytes each pass reads. All further passes in this class
		// rely on this one mark.
		inputStream.mark(Integer.MAX_VALUE);
		// The ZipArchiveInputStream is left unclosed on purpose, because closing it would also close the
		// caller's stream, which must stay open for the later passes.
		EBackupZipFileVersion filePathVersion = extractFilePathVersionEntry(new ZipArchiveInputStream(inputStream));
		backupImportStatus.info("Backup file version: " + filePathVersion);
		inputStream.reset();
		return filePathVersion;
	}

	/** Creates a fresh temporary storage directory and returns it. */
	private static File createTemporaryStorageDirectory(BackupReadingParameters parameters) throws IOException {
		File basePath = new File(parameters.getTempDataStorageDirectory());
		FileSystemUtils.ensureDirectoryExists(basePath);

		// create fresh temporary storage directory
		int counter = 0;
		// This picks the first free "__import<N>". For example, if "__import0" and "__import1"
		// exist, it uses "__import2".
		File temporaryStorageDirectory = new File(basePath, "__import" + counter);
		while (temporaryStorageDirectory.exists()) {
			counter++;
			temporaryStorageDirectory = new File(basePath, "__import" + counter);
		}
		FileSystemUtils.ensureDirectoryExists(temporaryStorageDirectory);
		return temporaryStorageDirectory;
	}

	/**
	 * Returns from Enum {@link EBackupZipFileVersion} which are all newer versions
	 * then the current processed backupZipFileVersion.
	 */
	private static List<EBackupZipFileVersion> getNewerBackupFileVersions(EBackupZipFileVersion backupZipFileVersion) {
		EBackupZipFileVersion[] versions = EBackupZipFileVersion.values();
		List<EBackupZipFileVersion> newerVersions = new ArrayList<>();
		// This relies on the enum constants being declared from oldest to newest. For the first of
		// three constants, it returns the second and third. For the last constant, it returns an
		// empty list.
		int currentVersionIndex = backupZipFileVersion.ordinal() + 1;

		while (currentVersionIndex < versions.length) {
			newerVersions.add(versions[currentVersionIndex++]);
		}
		return newerVersions;
	}

	/**
	 * Imports the global data (custom findings and metrics, global stores,
	 * analysis profiles and threshold configurations) from the backup. Returns
	 * true if import was successful, and false if there was a failure.
	 */
	private boolean importGlobalData(BackupImportStatus backupImportStatus)
			throws IOException, ServiceException, SolmeRioException {
		ImportProgress progress = backupImportStatus.getOrCreateProjectStatus("Global Data");
		progress.setStatusMessage("Importing custom findings and metrics");
		// Custom findings and metrics are written through the root provider, not through the
		// migrator.
		importCustomFindingsAndMetrics(getMigratedInputStreamWithReset());
		importGlobalBackupData(getMigratedInputStreamWithReset(),
				migratorStorageSystemProvider.openGlobalStorageSystem(), progress);
		progress.setStatusMessage("Importing analysis profiles");
		importAnalysisProfiles(getMigratedInputStreamWithReset(), progress);
		progress.setStatusMessage("Importing threshold configurations");
		importThresholdConfigurations(getMigratedInputStreamWithReset());

		// Only a FAILURE status recorded on this progress leads to false; exceptions from the
		// steps above propagate instead.
		if (progress.getStatus() == EImportStatus.FAILURE) {
			progress.setStatusMessage("Import failed");
			return false;
		}

		progress.setStatusMessage("Import completed");
		progress.setStatus(EImportStatus.SUCCESS);
		return true;
	}

	/**
	 * Imports custom external findings and metrics from the given ZipInputStream to
	 * this index.
	 */
	private void importCustomFindingsAndMetrics(MigratedZipInputStream zis)
			throws InternalServiceException, StorageException, SolmeRioException {
		try {
			ILogger logger = parameters.getLogger();
			SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
			ExternalFindingsGroupDescriptionIndex externalFindingsIndex = globalStorageSystem
					.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null);
			ExternalMetricsDescriptionIndex externalMetricsIndex = globalStorageSystem
					.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null);
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String entryName = entry.getName();
				if (entryName.equals("custom-external-metrics/metric-entries.json")) {
					importExternalMetrics(externalMetricsIndex, zis);
					continue;
				}
				importFindingsForAnalysisTools(externalFindingsIndex, zis, logger, entryName);
			}
		} catch (IOException e) {
			throw new InternalServiceException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
	}

	private static void importExternalMetrics(ExternalMetricsDescriptionIndex externalMetricsIndex,
			MigratedZipInputStream zis) throws SolmeRioException, IOException {
		// The entry is decoded with the platform default charset.
		List<MetricSchemaChangeEntry> metrics = Arrays.asList(
				JsonUtils.deserializeFromJson(new String(FileSystemUtils.readStreamBinary(zis)),
						MetricSchemaChangeEntry[].class));
		externalMetricsIndex.putMetrics(metrics);
	}

	private static void importFindingsForAnalysisTools(ExternalFindingsGroupDescriptionIndex index,
			MigratedZipInputStream zis, ILogger logger, String entryName)
			throws IOException, StorageException, SolmeRioException {
		for (EAnalysisTool tool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {

			boolean isDescription = entryName
					.equals(ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsWorkspacePath(tool));
			boolean isGroup = entryName
					.equals(ExternalAnalysisFindingsConfiguration.getExternalFindingGroupsWorkspacePath(tool));

			// The CUSTOM tool's matching entries go to the index. Other tools' matching entries
			// are written as files. Entries that match no path of the current tool are ignored.
			if (tool != EAnalysisTool.CUSTOM || !(isDescription || isGroup)) {
				// Files of other tools are written to the file system
				if (isDescription) {
					importBackupFile(zis, ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(tool),
							logger);
				} else if (isGroup) {
					importBackupFile(zis, ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(tool), logger);
				}
			} else {
				// Custom findings are saved to the index
				writeCustomFindingsToIndex(index, new String(FileSystemUtils.readStreamBinary(zis)), isDescription,
						isGroup);
			}
		}
	}

	private static void importBackupFile(MigratedZipInputStream zis, File fileToImportTo, ILogger logger)
			throws IOException {
		// An existing file is renamed to "<path>.<currentTimeMillis>.bak", so repeated imports
		// keep every earlier copy rather than overwriting one backup.
		if (fileToImportTo.exists()) {
			logger.warn("File " + fileToImportTo.getAbsolutePath() + " already exists. "
					+ "Creating a backup under '" + fileToImportTo.getAbsolutePath() + ".bak' before overwriting it.");
			FileSystemUtils.renameFileTo(fileToImportTo,
					new File(fileToImportTo.getAbsolutePath() + "." + System.currentTimeMillis() + ".bak"));
		}
		FileSystemUtils.writeFileBinary(fileToImportTo, FileSystemUtils.readStreamBinary(zis));
	}

	private static void writeCustomFindingsToIndex(ExternalFindingsGroupDescriptionIndex index, String content,
			boolean isDescription, boolean isGroup) throws SolmeRioException, StorageException, IOException {
		if (isDescription) {
			List<ExternalFindingsDescription> descriptions = Arrays.asList(
					JsonUtils.deserializeFromJson(content, ExternalFindingsDescription[].class));
			index.storeDescriptions(descriptions);
		} else if (isGroup) {
			List<ExternalAnalysisGroup> groups = Arrays.asList(
					JsonUtils.deserializeFromJson(content, ExternalAnalysisGroup[].class));
			index.storeGroups(groups);
		}
	}

	/**
	 * Imports the analysis profiles from the given ZipInputStream into this
	 * service's global analysis profile store.
	 */
	private void importAnalysisProfiles(MigratedZipInputStream zis, ImportProgress progress)
			throws StorageException, IOException, ServiceException {
		SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
		AnalysisProfileIndex analysisProfileIndex = new SchemaAwareStorageSystem(globalStorageSystem)
				.openGlobalIndex(AnalysisProfileIndex.class, null);

		importXmlConfigurationEntries(zis, "__analysis_profiles/",
				data -> importAnalysisProfile(globalStorageSystem, parameters.getSpecificationLoader(), progress,
						analysisProfileIndex, data));
	}

	private static AnalysisProfile importAnalysisProfile(SchemaAwareStorageSystem globalStorageSystem,
			SpecificationLoader specificationLoader, ImportProgress progress,
			AnalysisProfileIndex analysisProfileIndex, byte[] data) {
		try {
			AnalysisProfile analysisProfile = AnalysisProfileUtils.createAnalysisProfile(data, analysisProfileIndex,
					specificationLoader, globalStorageSystem);
			// A null profile is skipped without an error and is not collected by
			// importXmlConfigurationEntries.
			if (analysisProfile == null) {
				return null;
			}

			ConfigurationTemplate template = ConfigRegistry.getInstance().createConfigurationTemplate(
					analysisProfile.getLanguages(), analysisProfile.getTools(), globalStorageSystem);
			AnalysisProfileUtils.synchronizeAnalysisGroups(template, analysisProfile, globalStorageSystem);

			for (AnalysisGroupDescriptor analysisGroupDescriptor : template.getAnalysisGroups()) {
				for (Pair<String, String> check : analysisGroupDescriptor.getUnconfiguredChecks()) {
					progress.logUnconfiguredCheck(analysisProfile.getName(), check.getSecond());
				}
			}
			return analysisProfile;
		} catch (ProjectConfigurationException | ServiceException | StorageException e) {
			progress.logError("Failed to import analysis profile: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Imports the threshold configurations from the given ZipInputStream into this
	 * service's global threshold configuration store.
	 */
	private void importThresholdConfigurations(MigratedZipInputStream zis)
			throws StorageException, IOException, ServiceException {
		SchemaAwareStorageSystem globalStorageSystem = new SchemaAwareStorageSystem(
				IndexUtils.getGlobalPartition(rootStorageSystemProvider));

		MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = globalStorageSystem
				.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);

		SpecificationLoader specificationLoader = parameters.getSpecificationLoader();

		// Validation runs only after every entry in the folder has been stored, so each check sees
		// the complete imported set in the index. Any invalid configuration then aborts the
		// import.
		List<MetricThresholdConfiguration> configurationsToValidate = importXmlConfigurationEntries(zis,
				"__threshold_configurations/", data -> storeThresholdConfigurationWithoutValidation(specificationLoader,
						metricThresholdConfigurationIndex, data, globalStorageSystem));

		try {
			validateConfigurationsAfterImport(specificationLoader, metricThresholdConfigurationIndex,
					configurationsToValidate, globalStorageSystem);
		} catch (MetricThresholdConfigurationException e) {
			throw new InternalServiceException("Configuration is invalid: " + e.getMessage(), e);
		}
	}

	/**
	 * Fill the ProjectDashboardsMappingIndex from existing DashboardIndex so mapping parameterized dashboards to
	 * projects is kept even on restore of older (dashboard) backups.
	 */
	private void updateDashboardProjectMappings() {
		// This is kept outside the try block so that the error message can name the dashboard
		// being processed when the exception occurred.
		UUID currentDasboard = null;
		try {
			SchemaAwareStorageSystem globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystemProvider);
			DashboardIndex dashboardIndex = globalStorageSystem.openGlobalIndex(DashboardIndex.class, null);

			SetMap<UUID, PublicProjectId> dashboardWithProjects = new SetMap<>();

			ProjectDashboardsMappingIndex projectDashboardsMappingIndex = globalStorageSystem.openGlobalIndex(ProjectDashboardsMappingIndex.class, null);

			for (DashboardDescriptor dashboard : dashboardIndex.getAllDashboards()) {
				currentDasboard = dashboard.getId();
				Set<PublicProjectId> projectsInDashboard = DashboardUtils
						.extractProjectIdsFromDashboard(dashboard.getDescriptor());
				dashboardWithProjects.addAll(currentDasboard, projectsInDashboard);
			}
			// All mappings are added in one call after the loop. A StorageException in the loop
			// adds none, and the import continues after logging.
			projectDashboardsMappingIndex.addProjectDashboardMappings(dashboardWithProjects);
		} catch (StorageException e){
			parameters.getLogger().error("Error updating mappings of dashboard " + currentDasboard
					+ ". Project(s) of this dashboard may be incomplete.", e);
		}
	}

	private static MetricThresholdConfiguration storeThresholdConfigurationWithoutValidation(
			SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex, byte[] data,
			SchemaAwareStorageSystem globalStorageSystem) throws ServiceException {
		return MetricThresholdConfigurationUtils.createMetricThresholdConfiguration(data,
				metricThresholdConfigurationIndex, specificationLoader, null, false, globalStorageSystem);
	}

	private static void validateConfigurationsAfterImport(SpecificationLoader specificationLoader,
			MetricThresholdConfigurationIndex metricThresholdConfigurationIndex,
			List<MetricThresholdConfiguration> configurationsToValidate,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, InternalServiceException, MetricThresholdConfigurationException {
		for (MetricThresholdConfiguration thresholdConfiguration : configurationsToValidate) {
			MetricThresholdConfigurationUtils.validateMetricThresholdConfiguration(thresholdConfiguration,
					specificationLoader, metricThresholdConfigurationIndex, globalStorageSystem);
		}
	}

	/**
	 * Reads all entries in the given folder as XML and passes them to the given
	 * function for storing them. If the storing fails due to a
	 * {@link ServiceException}, a new {@link InternalServiceException} is thrown,
	 * else the result is stored in the returned list.
	 */
	private static <T> List<T> importXmlConfigurationEntries(MigratedZipInputStream zis, String folderPrefix,
			CollectionUtils.FunctionWithException<byte[], T, ServiceException> storeEntryFunction) throws IOException, ServiceException {
		List<T> result = new ArrayList<>();
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			String storeName = entry.getName();

			// Entries outside the folder, directories and system files are skipped without reading
			// their data.
			if (!storeName.startsWith(folderPrefix) || entry.isDirectory()
					|| isSystemFileEntry(storeName)) {
				continue;
			}

			byte[] data = FileSystemUtils.readStreamBinary(zis);
			try {
				T storeEntry = storeEntryFunction.apply(data);
				if (storeEntry != null) {
					result.add(storeEntry);
				}
			} catch (ServiceException e) {
				String fileName = StringUtils.stripPrefix(storeName, folderPrefix);
				throw new InternalServiceException("Error importing configuration '" + fileName + "': " + e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Reads and returns the given {@link EStorageSystemVersion} from the
	 * {@link ZipArchiveInputStream}.
	 */
	public static EStorageSystemVersion extractVersionEntry(ZipArchiveInputStream zis)
			throws InternalServiceException {
		String versionString = extractEntryAsString(zis, "Melnevo-Version");
		if (versionString == null) {
			throw new InternalServiceException("Missing version entry!");
		}

		EStorageSystemVersion version = EnumUtils.valueOf(EStorageSystemVersion.class, versionString);
		if (version == null) {
			throw new InternalServiceException("Unknown/unsupported version: " + versionString);
		}
		return version;
	}

	/** Reads the file path version entry from the given {@link ZipArchiveInputStream}. */
	private static EBackupZipFileVersion extractFilePathVersionEntry(ZipArchiveInputStream zis)
			throws InternalServiceException {
		String versionString = extractEntryAsString(zis, "Backup-Zip-File-Version");
		if (versionString == null) {
			// Archives without this entry count as FILE_VERSION_V1. An entry with an unknown value
			// is rejected instead.
			return EBackupZipFileVersion.FILE_VERSION_V1;
		}

		EBackupZipFileVersion version = EnumUtils.valueOf(EBackupZipFileVersion.class,
				versionString);
		if (version == null) {
			throw new InternalServiceException("Unknown/unsupported file path version: " + versionString);
		}
		return version;
	}

	/**
	 * Extracts a single entry from the given {@link ZipArchiveInputStream} by name and
	 * converts it into a string.
	 */
	public static String extractEntryAsString(ZipArchiveInputStream zis, String entryName)
			throws InternalServiceException {
		byte[] versionContent = null;
		ZipEntry entry;
		try {
			// This consumes the stream up to and including the matching entry. If the entry is
			// missing, the whole stream is read and nothing is found.
			while ((entry = zis.getNextEntry()) != null) {
				if (entry.getName().equals(entryName)) {
					versionContent = FileSystemUtils.readStreamBinary(zis);
					break;
				}
			}
		} catch (IOException e) {
			throw new InternalServiceException("Invalid backup ZIP format: " + e.getMessage(), e);
		}
		return StringUtils.bytesToString(versionContent);
	}

	/** Import all global stores. */
	private void importGlobalBackupData(MigratedZipInputStream zis,
			SchemaAwareStorageSystem migratingGlobalStorageSystem, ImportProgress progress)
			throws IOException, InternalServiceException, StorageException, ServiceException {
		ZipEntry entry;

		while ((entry = zis.getNextEntry()) != null) {
			String storeName = entry.getName();

			if (!isStoreFile(storeName)) {
				continue;
			}
			progress.setStatusMessage("Importing " + storeName);
			importGlobalStore(zis, storeName, migratingGlobalStorageSystem);
		}
	}

	/**
	 * We only store global files in the top folder.
	 */
	public static boolean isStoreFile(String pathInsideZipFile) {
		// Only top-level entries count. For example, "p1/s1", ".history", "Melnevo-Version" and
		// "x-finding-groups.json" are all rejected.
		return
		// no subfolders
		pathInsideZipFile.indexOf('/') == -1
				// no hidden files, e.g. '.history'
				&& !pathInsideZipFile.startsWith(".") && !"Melnevo-Version".equals(pathInsideZipFile)
				&& !"Backup-Zip-File-Version".equals(pathInsideZipFile)
				&& !pathInsideZipFile.endsWith("-finding-descriptions.json")
				&& !pathInsideZipFile.endsWith("-finding-groups.json");
	}

	/**
	 * Imports the global store with the given name into the current service
	 * instance's storage system.
	 */
	private void importGlobalStore(MigratedZipInputStream zis, String storeName,
			SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException, IOException, ServiceException {

		// The migrator may drop stores of the source version; those entries are skipped silently.
		if (!storageMigrator.shouldImportStore(storeName)) {
			return;
		}

		// An unconfigured global store aborts the import, whereas an unconfigured project store is
		// only logged and skipped (see importProjectStore).
		if (!globalStorageSystem.hasIndex(storeName)) {
			throw new InternalServiceException("Store '" + storeName + "' from backup not configured");
		}

		IStore store = globalStorageSystem.openStore(storeName);

		// The DataInputStream reads only the current ZIP entry.
		StorageUtils.importStore(store, new DataInputStream(zis));
	}

	/**
	 * Imports all projects from the backup.
	 */
	private void importProjects(BackupImportStatus backupImportStatus) throws IOException, StorageException, ServiceException {

		// Projects are created before any project data is imported, in a separate pass over the
		// archive.
		if (parameters.getBackupImportOptions().isCreateProjects()) {
			createProjectsFromBackup(getMigratedInputStreamWithReset(), rootStorageLayer, parameters,
					backupImportStatus);
		}
		importProjectBackupData(backupImportStatus);
	}

	/** Create all projects found in the backup. */
	private static void createProjectsFromBackup(MigratedZipInputStream zis,
			StorageLayer rootStorageLayer, BackupReadingParameters parameters,
			BackupImportStatus backupImportStatus)
			throws IOException, InternalServiceException, StorageException, ServiceException {

		// This counts every project whose ID matched its folder and whose creation succeeded.
		// Mismatched IDs are not counted.
		int projectCount = 0;
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (isGlobalDataPath(entry.getName())) {
				continue;
			}
			if (!entry.getName().endsWith(PROJECT_CONFIG_SUFFIX)) {
				continue;
			}

			byte[] data = FileSystemUtils.readStreamBinary(zis);
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(data,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION,
					"project configuration");

			ImportProgress projectStatus = backupImportStatus.getOrCreateProjectStatus(projectConfiguration.getId());

			// The config's ID must equal the top folder name. For example, "p1/Project-Config"
			// must contain the ID "p1".
			String[] parts = entry.getName().split("/");
			if (!parts[0].equals(projectConfiguration.getId())) {
				projectStatus.logError("Project ID in Project-Config (" + projectConfiguration.getId()
						+ ") does not match folder name (" + parts[0] + ")");
				continue;
			}

			try {
				new ProjectCreator(rootStorageLayer, parameters.getSpecificationLoader(), Optional.empty(),
						ConfigurationInitializationContext.EInitializationReason.BACKUP).createProject(projectConfiguration,
								!parameters.getBackupImportOptions().isSkipValidation(), false);
				backupImportStatus.addImportedProject(projectConfiguration.getId());
			} catch (ProjectConfigurationException | TriggerCompilationException e) {
				projectStatus.logError(e.getMessage());
				continue;
			}
			projectCount++;
			projectStatus.setStatusMessage("Project created, waiting for data import");

		}
		backupImportStatus.info("Imported " + projectCount + StringUtils.pluralize(" project", projectCount));
	}

	/**
	 * Imports all project stores found in the backup. Each project gets its own
	 * import status.
	 */
	private void importProjectBackupData(BackupImportStatus backupImportStatus)
			throws IOException, InternalServiceException, StorageException, ServiceException {

		// Each project triggers another full pass over the archive, so N projects cost N + 1
		// passes including the name scan.
		for (String projectName : getProjectNames(getMigratedInputStreamWithReset())) {
			ImportProgress progress = backupImportStatus.getOrCreateProjectStatus(projectName);
			ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageLayer);
			// Only projects that exist at this point receive data. When projects are not created
			// by this import, they must already be present.
			if (projectIndex.getProjectWithoutAliasResolution(projectName) == null) {
				parameters.getLogger().error("Ignored store for non-existing project " + projectName);
				continue;
			}

			importStoresForProject(projectName, progress);
		}
	}

	/** Imports the stores of the given project. */
	private void importStoresForProject(String projectName, ImportProgress progress)
			throws IOException, InternalServiceException, StorageException {

		// A project whose status is already FAILURE, e.g. from a creation error, gets no data and
		// keeps that status.
		if (progress.getStatus() == EImportStatus.FAILURE) {
			return;
		}

		SchemaAwareStorageSystem migratingProjectStorageSystem = migratorStorageSystemProvider
				.openProjectStorageSystem(projectName);

		MigratedZipInputStream zis = getMigratedInputStreamWithReset();
		ZipEntry entry;

		while ((entry = zis.getNextEntry()) != null) {
			Optional<Pair<String, String>> maybeProjectAndStoreName = getProjectAndStoreName(entry);
			if (!maybeProjectAndStoreName.isPresent()) {
				continue;
			}

			Pair<String, String> projectAndStoreName = maybeProjectAndStoreName.get();
			String projectNameFromEntry = projectAndStoreName.getFirst();
			String storeNameFromEntry = projectAndStoreName.getSecond();

			// Only import stores of this project.
			if (!projectName.equals(projectNameFromEntry) || !storageMigrator.shouldImportStore(storeNameFromEntry)) {
				continue;
			}

			progress.setStatusMessage("Importing store " + storeNameFromEntry + " ...");
			importProjectStore(zis, projectNameFromEntry, storeNameFromEntry, migratingProjectStorageSystem);
		}

		// Batched migrations are flushed per project before the project is marked as successful.
		storageMigrator.flushBatchMigrationsForOpenStorageSystems();
		progress.setStatusMessage("Import completed");
		progress.setStatus(EImportStatus.SUCCESS);

	}

	/** Returns the names of all projects found in the given backup. */
	private static Set<String> getProjectNames(MigratedZipInputStream zis)
			throws InternalServiceException, IOException {
		Set<String> result = new HashSet<>();
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			getProjectAndStoreName(entry).ifPresent(projectAndStoreName -> result.add(projectAndStoreName.getFirst()));
		}
		return result;
	}

	/**
	 * Extracts from this zip entry (path) the project name and the store name.
	 * <p>
	 * Expected format: <code>projectName/storeName</code>.
	 * <p>
	 * If it cannot be parsed, e.g because it is not a path to a store file,
	 * <code>Optional.empty()</code> is returned that can be ignored.
	 * <p>
	 * Ignored zip entries:
	 * <ul>
	 * <li>Directories,</li>
	 * <li>System files such as __MACOSX files,</li>
	 * <li>Folder with global data,</li>
	 * <li>Custom external findings and metrics,</li>
	 * <li>Path of the project config (does not match format above).
	 * </ul>
	 */
	private static Optional<Pair<String, String>> getProjectAndStoreName(ZipEntry entry)
			throws InternalServiceException {
		if (entry.isDirectory()) {
			return Optional.empty();
		}
		String entryName = entry.getName();
		// Top-level entries such as "Melnevo-Version" have no '/' and are never project stores.
		// Neither is "p1/Project-Config".
		if (entryName.indexOf('/') == -1 || entryName.endsWith(PROJECT_CONFIG_SUFFIX)
				||isGlobalDataPath(entryName)) {
			return Optional.empty();
		}

		if (isSystemFileEntry(entryName)
				|| entryName.startsWith("custom-external-findings")
				|| entryName.startsWith("custom-external-metrics")) {
			return Optional.empty();
		}

		String[] parts = entryName.split("/");

		// Deeper paths fail the whole import. For example, "p1/s1" yields ("p1", "s1"), but
		// "p1/a/s1" throws.
		if (parts.length != 2) {
			throw new InternalServiceException("Expected 2 parts in path of project store in backup: " + entryName);
		}

		return Optional.of(new Pair<>(parts[0], parts[1]));
	}

	/**
	 * Returns if the given name in the ZipFile is from the global-data folder.
	 */
	private static boolean isGlobalDataPath(String zipEntryName) {
		return StringUtils.startsWithOneOf(zipEntryName,
				BackupWriter.GLOBAL_DATA_PREFIXES);
	}

	/**
	 * Returns whether the entry is a system file. <code>__MACOSX</code> is
	 * checked to ignore resource forks included on macOS.
	 */
	private static boolean isSystemFileEntry(String entryName) {
		// Entries ending in "~" are treated as system files as well.
		return entryName.startsWith("__MACOSX") || entryName.endsWith(".DS_Store")
				|| entryName.endsWith("~");
	}

	/** Import the given project store. */
	private void importProjectStore(MigratedZipInputStream zis, String project, String storeName,
			SchemaAwareStorageSystem migratingProjectStorageSystem) throws StorageException, IOException {
		if (!migratingProjectStorageSystem.hasIndex(storeName)) {
			parameters.getLogger().error("Ignored store " + storeName + " (not configured in project " + project + ")");
			return;
		}

		// The store is only merged when projects are not being created, i.e. when importing into
		// an existing project. A newly created project gets the store overwritten like any other.
		if (storeName.equals("external-analysis-results")
				&& !parameters.getBackupImportOptions().isCreateProjects()) {
			// do not overwrite in this case
			importExternalAnalysisResultsIndex(zis, project, storeName,
					IndexUtils.openProjectStorageSystem(rootStorageLayer, project));
		} else {
			IStore store = migratingProjectStorageSystem.openStore(storeName);
			StorageUtils.importStore(store, new DataInputStream(zis));
		}
	}

	/** Import given external analysis results index and merge it with an existing one if necessary. */
	private void importExternalAnalysisResultsIndex(MigratedZipInputStream zis, String project, String storeName,
			SchemaAwareStorageSystem existingUpToDateProjectStorageSystem) throws IOException, StorageException {
		// Imported external analysis results go into a separate in-memory system first. They are
		// only compared with and merged into the existing store after migration. Copying "_meta"
		// from the target project gives the temporary system the same metadata.
		IStorageSystem temporaryStorageSystem = new InMemoryStorageSystem((File) null);
		StorageUtils.copyStore(existingUpToDateProjectStorageSystem.openStore("_meta"),
				temporaryStorageSystem.openStore("_meta"));

		// This migrator is separate from the shared one, so its batched work can be flushed on its
		// own before the migrated store is read back.
		StorageMigrator migrator = new StorageMigrator(sourceVersion, storeFactory,
				StorageMigrationRegistry.MELNEVO_INSTANCE);

		IStore migratingImportStore = migrator.decorate(new SingleStorageSystemProvider(temporaryStorageSystem))
				.openProjectStorageSystem(project).openStore(storeName);

		StorageUtils.importStore(migratingImportStore, new DataInputStream(zis));
		migrator.flushBatchMigrationsForOpenStorageSystems();

		// This store is read directly from the temporary system, bypassing the migrator, so it
		// holds the fully migrated data after the flush above.
		IStore migratedStore = temporaryStorageSystem.openStore(storeName);
		IStore existingStore = existingUpToDateProjectStorageSystem.openStore(storeName);

		// Make a copy of the existing up-to-date store, so we can roll back if
		// something goes wrong while merging the imported external analysis results
		IStore tempOriginalStore = new InMemoryStore();
		StorageUtils.copyStore(existingStore, tempOriginalStore);

		// Replace the existing store with the imported one.
		StorageUtils.copyStore(migratedStore, existingStore);

		CompressingStore compressingOutputStore = new CompressingStore(existingStore);
		Map<String, Long> inconsistentCommitsByBranch = ExternalAnalysisResultIndexRepairer.validateStore(compressingOutputStore,
				parameters.getLogger());
		if (inconsistentCommitsByBranch.isEmpty()) {
			// No inconsistencies detected. Currently swapped in store is the imported, migrated one.
			return;
		}
		// Without the repair option, any inconsistency aborts with a StorageException. At that
		// point the existing store already holds the imported data.
		if (!parameters.getBackupImportOptions().isRepairExternalResults()) {
			throw new StorageException("Found inconsistency in '" + storeName + "' store in project " + project
					+ ". See service log for details. Please retry re-importing the backup with the "
					+ "'Attempt to merge and correct analysis results from backup' option enabled.");
		}
		ExternalAnalysisResultIndexRepairer.performRollbackForInconsistentBranches(compressingOutputStore, inconsistentCommitsByBranch);

		// Reset existing store to the copy we made before.
		StorageUtils.copyStore(tempOriginalStore, existingStore);

		// This merges the imported (migrated) results into the restored original store, limited to
		// the inconsistent branches reported above.
		ExternalAnalysisResultIndexRepairer.merge(inconsistentCommitsByBranch, new CompressingStore(migratedStore),
				existingUpToDateProjectStorageSystem, IndexLayer.of(rootStorageLayer), new InternalProjectId(project), true,
				storeName, ExternalAnalysisResultIndex.class);
	}
}
