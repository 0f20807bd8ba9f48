package com.melnevo.index.backup.write;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.MelnevoStarter;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.EBackupZipFileVersion;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.service.EMetricThresholdConfigurationVersion;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.indexes.MetricThresholdConfigurationIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.crypto.EncryptingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A writer that offers an
 * {@link #writeBackupZip(OutputStream, BackupExportStatus)} method.
 */
public class BackupWriter {

	/**
	 * The name of the ZIP entry that contains the version of the storage system.
	 */
	public static final String MELNEVO_VERSION_ENTRY_NAME = "Melnevo-Version";

	/**
	 * The name of the ZIP entry that contains the backup zip file version.
	 */
	public static final String BACKUP_ZIP_FILE_VERSION_ENTRY_NAME = "Backup-Zip-File-Version";

	/**
	 * The name of the ZIP entry that contains the list of all encrypted stores.
	 */
	public static final String ENCRYPTED_STORES_ENTRY_NAME = "Encrypted-Stores";

	/**
	 * The header line of the ZIP entry {@link #ENCRYPTED_STORES_ENTRY_NAME}.
	 */
	public static final String ENCRYPTED_STORES_PREFIX = "Following stores have been encrypted:";

	/**
	 * The name of the ZIP entry that contains the project configuration.
	 */
	public static final String PROJECT_CONFIGURATION_ENTRY_NAME = "Project-Config";

	/**
	 * A prefix for global data files that do not have a particular place in the
	 * storage hierarchy.
	 */
	private static final String GLOBAL_DATA_FOLDER_PREFIX = "__";

	/** Path prefix for global analysis profiles. */
	public static final String ANALYSIS_PROFILE_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX + "analysis_profiles/";

	/** Path prefix for metric threshold configurations. */
	public static final String METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX = GLOBAL_DATA_FOLDER_PREFIX
			+ "threshold_configurations/";

	/**
	 * Array containing prefixes of all paths in the zip file that contain filtered
	 * data.
	 */
	public static final String[] GLOBAL_DATA_PREFIXES = new String[] { ANALYSIS_PROFILE_ENTRY_PREFIX,
			METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX, };

	/** The writing parameters. */
	private final BackupWritingParameters parameters;

	/** List of all encrypted stores. */
	private final List<String> encryptedStores = new ArrayList<>();

	/** Constructor. */
	public BackupWriter(BackupWritingParameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Writes a ZIP of the exported data to the given output stream.
	 */
	public void writeBackupZip(OutputStream out, BackupExportStatus exportStatus)
			throws StorageException, IOException {
		// Closing the ZIP stream writes the central directory and also closes the target's output
		// stream. Without it the archive is unreadable.
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(out)) {
			// Store sizes are unknown when an entry starts, so Zip64 is forced for every entry.
			// That lets a single store or the whole archive exceed the 4 GB and 65535-entry limits
			// of plain ZIP.
			zos.setUseZip64(Zip64Mode.Always);
			// Version entries come first so a reader can decide on migrations before it touches
			// any data.
			writeVersionEntry(zos);
			if (parameters.getBackupExportOptions().isExportGlobalData()) {
				writeGlobalStores(zos, exportStatus);
			}
			writeProjectStores(zos, exportStatus);
			// Must stay last: encryptedStores is filled by writeStore during the global and
			// project steps, so writing it earlier would list no stores.
			writeEncryptedStores(zos);
			exportStatus.setStatusAndMessage(EBackupStatus.SUCCESS, "Backup export completed");
		}
	}

	/**
	 * Writes a version file that identifies the version of the ZIP file and the
	 * version of the Melnevo internal storage system that is serialized (used to
	 * detect if migrations are needed).
	 */
	public static void writeVersionEntry(ZipArchiveOutputStream zos) throws IOException {
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(MELNEVO_VERSION_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(EStorageSystemVersion.CURRENT_VERSION.name()));
		zos.closeArchiveEntry();

		zipEntry = new ZipArchiveEntry(BACKUP_ZIP_FILE_VERSION_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(EBackupZipFileVersion.CURRENT_VERSION.name()));
		zos.closeArchiveEntry();
	}

	/**
	 * Writes a zip file entry that contains a flat file enlisting all stores that
	 * have been encrypted during the export.
	 */
	private void writeEncryptedStores(ZipArchiveOutputStream zos) throws IOException, StorageException {
		// The content is the header line plus one store name per line, sorted so output is stable.
		// With no encrypted stores only the header is written, and it is still encrypted.
		StringBuilder builder = new StringBuilder(ENCRYPTED_STORES_PREFIX + "\n");
		encryptedStores.stream().sorted().forEach(s -> builder.append(s).append("\n"));
		byte[] content = StringUtils.stringToBytes(builder.toString());

		ZipArchiveEntry zipEntry = new ZipArchiveEntry(ENCRYPTED_STORES_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		// The list is encrypted with the same key choice as the stores, so an importer needs only
		// one key.
		zos.write(EncryptedStorageHandler.encrypt(content, determineEncryptionKey()));
		zos.closeArchiveEntry();
	}

	/** Determines which encryption key to use during the export. */
	private SecretKeySpec determineEncryptionKey() throws IOException {
		// The local key is used only when the options ask for it. Otherwise the default key is
		// used.
		if (parameters.getBackupExportOptions().isUseLocalCryptoKey()) {
			return EncryptedStorageHandler.getPrimaryKey();
		}

		try {
			return MelnevoStarter.getDefaultKey();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			// Key creation failures are wrapped so the trigger reports them as a failed export.
			throw new IOException(e);
		}
	}

	/**
	 * Writes one entry for each store that belongs to a project as
	 * "[project_name]/[store_name]".
	 */
	private void writeProjectStores(ZipArchiveOutputStream zos, BackupExportStatus exportStatus)
			throws StorageException, IOException {
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(parameters.getStorageLayer());

		// For each included project the steps run in this order: directory entry, lock,
		// configuration entry, then the stores.
		for (String project : projectIndex.getAllKeys()) {
			if (!parameters.getBackupExportOptions().isProjectIncluded(project)) {
				continue;
			}

			/*
			 * Write an entry just for this new project. This necessitates creating a
			 * directory as everything is contained as a file and thus the only way to
			 * structure the content is creating a directory.
			 */
			writeDirectoryEntry(zos, project);

			/*
			 * If the project is currently being re-analyzed we might need to lock the
			 * temporary project as opposed to the "normal" one at some point in time.
			 * Therefore, we get two locks.
			 */
			Lock projectLock = parameters.getLockProvider().obtainLock("re_analyze_project_store_" + project);
			// Only one of these two locks is ever held. getLock returns the one it acquired.
			Lock tempProjectLock = parameters.getLockProvider().obtainLock("re_analyze_temp_store_" + project);

			/*
			 * Try to acquire a lock. Sleep and retry if not possible.
			 */
			Lock lock = getLock(projectLock, tempProjectLock, projectIndex.getProjectWithoutAliasResolution(project));

			try {
				String projectStorage = project;

				// Reference comparison suffices because getLock returns one of these two
				// instances. Data is then read from the temporary partition, but entry names still
				// use the plain project name, so the archive layout does not change.
				if (lock == tempProjectLock) {
					/* Use the temporary project storage as we have its lock */
					projectStorage = "re_analyze_temp_partition_" + project;
				}

				SchemaAwareStorageSystem projectStorageSystem = parameters.getStorageLayer()
						.openProjectStorageSystem(projectStorage);
				writeProjectConfigurationEntry(zos, project, projectStorageSystem);

				IndexSchema projectSchema = projectStorageSystem.getSchema();
				Set<String> storesToBackup = getStoresToBackup(projectSchema);

				int count = 0;
				for (String storeName : storesToBackup) {
					count += 1;
					exportStatus.setStatusMessage("Exporting store " + storeName + " for project " + project
							+ " (" + count + " of " + storesToBackup.size() + ")");
					// The entry name is "project/store", and the same name is recorded in the
					// encrypted-store list.
					writeStore(zos, project + "/" + storeName, projectStorageSystem.openStore(storeName),
							projectSchema.getEntry(storeName));
				}

			} finally {
				// Releases whichever lock was acquired, also when writing fails. The other lock
				// was never taken.
				lock.unlock();
			}

			exportStatus.info("Backup of project " + project + " completed");
		}
	}

	/**
	 * Acquires and returns one of the given locks. Retries until one of them could
	 * be acquired.
	 */
	private static Lock getLock(Lock projectLock, Lock tempProjectLock, ProjectInfo projectInfo) {
		// The project lock is preferred. The temp lock is tried only while the project is deleting
		// or re-analyzing. projectInfo is read once before the loop, so a state change while
		// waiting is not seen. There is no timeout: this polls every 1000 ms until a lock is free.
		while (!projectLock.tryLock()) {
			if (projectInfo.isDeletingOrReanalyzing() && tempProjectLock.tryLock()) {
				/*
				 * The project store is locked by a re-analysis => Export the temp store instead
				 * of the project store
				 */
				return tempProjectLock;
			}

			/* Lock not available yet, wait and retry */
			ThreadUtils.sleep(1000);
		}
		return projectLock;
	}

	/**
	 * Writes a zip file entry that creates a directory with the given name.
	 */
	private static void writeDirectoryEntry(ZipArchiveOutputStream zos, String directory) throws IOException {
		// The trailing "/" is what marks a ZIP entry as a directory.
		ZipArchiveEntry dir = new ZipArchiveEntry(directory + "/");
		zos.putArchiveEntry(dir);
		zos.closeArchiveEntry();
	}

	/**
	 * Adds an entry containing the whole serialized project configuration.
	 */
	private static void writeProjectConfigurationEntry(ZipArchiveOutputStream zos, String project,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException, IOException {
		// The configuration is written as versioned XML so an importer can detect whether it needs
		// migration.
		ProjectConfiguration configuration = ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		String xmlContent = MelnevoVersionContainer.toXml(configuration,
				EProjectConfigurationVersion.CURRENT_VERSION);

		ZipArchiveEntry zipEntry = new ZipArchiveEntry(project + "/" + PROJECT_CONFIGURATION_ENTRY_NAME);
		zos.putArchiveEntry(zipEntry);
		zos.write(StringUtils.stringToBytes(xmlContent));
		zos.closeArchiveEntry();
	}

	/**
	 * Writes all global entries.
	 */
	@SuppressWarnings("rawtypes")
	private void writeGlobalStores(ZipArchiveOutputStream zipOutputStream, BackupExportStatus exportStatus)
			throws StorageException, IOException {
		SchemaAwareStorageSystem globalStorageSystem = parameters.getStorageLayer().openGlobalStorageSystem();
		IndexSchema schema = globalStorageSystem.getSchema();

		Set<String> storesToBackup = getStoresToBackup(schema);
		int count = 0;

		for (String storeName : storesToBackup) {
			count += 1;
			exportStatus.setStatusMessage("Exporting global store " + storeName + " (" + count + " of "
					+ storesToBackup.size() + ")");

			/*
			 * The external findings groups descriptions and external metrics stores are
			 * not exported as stores, their contents are written as JSON below.
			 */
			if (storeName.equals("external-findings-groups-descriptions")
					|| storeName.equals("external-metrics")) {
				continue;
			}

			// Profiles and thresholds are exported as one versioned XML file per object under the
			// global prefixes, not as raw store bytes.
			switch (storeName) {
			case "analysis-profiles":
				AnalysisProfileIndex analysisProfileIndex = globalStorageSystem
						.openGlobalIndex(AnalysisProfileIndex.class, null);
				writeAnalysisProfiles(zipOutputStream, analysisProfileIndex);

				break;
			case "metric-threshold-configurations":
				MetricThresholdConfigurationIndex metricThresholdConfigurationIndex = globalStorageSystem
						.openGlobalIndex(MetricThresholdConfigurationIndex.class, null);
				exportThresholdConfigurations(zipOutputStream, metricThresholdConfigurationIndex);

				break;
			default:
				IStore store = globalStorageSystem.openStore(storeName);

				writeStore(zipOutputStream, storeName, store, schema.getEntry(storeName));
			}
		}

		/* Write external findings descriptions as json files */
		writeExternalFindingsDefinitions(zipOutputStream, globalStorageSystem
				.openGlobalIndex(ExternalFindingsGroupDescriptionIndex.class, null));

		writeExternalMetricsDefinitions(zipOutputStream, globalStorageSystem
				.openGlobalIndex(ExternalMetricsDescriptionIndex.class, null));

		exportStatus.info("Completed backup of global data");
	}

	/** Writes the given analysis profiles into the ZIP file. */
	private static void writeAnalysisProfiles(ZipArchiveOutputStream zipOutputStream,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException, IOException {
		// Only the values of the index entries are exported. Keys are dropped, and file names come
		// from each object's name.
		List<AnalysisProfile> analysisProfiles = analysisProfileIndex.getAllEntries().extractSecondList();
		Function<NamedConfigurableObjectBase, String> toXmlFunction = (configuration) -> MelnevoVersionContainer
				.toXml((AnalysisProfile) configuration, EAnalysisProfileVersion.CURRENT_VERSION);
		exportXmlConfiguration(zipOutputStream, analysisProfiles, ANALYSIS_PROFILE_ENTRY_PREFIX, "tsanalysisprofile",
				toXmlFunction);
	}

	/** Write the given metric threshold configurations to the ZIP file. */
	private static void exportThresholdConfigurations(ZipArchiveOutputStream zipOutputStream,
			MetricThresholdConfigurationIndex thresholdConfigurationIndex) throws StorageException, IOException {
		List<MetricThresholdConfiguration> configurationEntries = thresholdConfigurationIndex.getAllEntries()
				.extractSecondList();

		Function<NamedConfigurableObjectBase, String> toXmlFunction = (configuration) -> MelnevoVersionContainer
				.toXml((MetricThresholdConfiguration) configuration,
						EMetricThresholdConfigurationVersion.CURRENT_VERSION);

		exportXmlConfiguration(zipOutputStream, configurationEntries, METRIC_THRESHOLD_CONFIGURATION_ENTRY_PREFIX,
				"tsthresholds", toXmlFunction);
	}

	/**
	 * Completes the given list of entries by obtaining the exported configurations
	 * in XML format.
	 *
	 * @param zipOutputStream
	 *            the stream to write the entries to
	 * @param configurationEntries
	 *            the profiles to be written to the export
	 * @param folderPrefix
	 *            some prefix for the entries (has to end with a "/")
	 * @param fileExtension
	 *            the file extension of the exported files
	 * @param toXmlFunction
	 *            the xml serialization function
	 */
	private static void exportXmlConfiguration(ZipArchiveOutputStream zipOutputStream,
			List<? extends NamedConfigurableObjectBase> configurationEntries, String folderPrefix, String fileExtension,
			Function<NamedConfigurableObjectBase, String> toXmlFunction) throws IOException {
		Set<String> usedNames = new HashSet<>();

		for (NamedConfigurableObjectBase configuration : configurationEntries) {
			// Names are made file-safe, then de-duplicated. Two names that map to the same safe
			// name still get distinct entries, which keeps ZIP entry names unique.
			String name = FileSystemUtils.toSafeFilename(configuration.getName());
			name = StringUtils.createUniqueName(name, usedNames);
			usedNames.add(name);

			// Example: a profile named "Java" becomes
			// "__analysis_profiles/Java.tsanalysisprofile".
			ZipArchiveEntry zipEntry = new ZipArchiveEntry(folderPrefix + name + "." + fileExtension);
			zipOutputStream.putArchiveEntry(zipEntry);
			String xml = toXmlFunction.apply(configuration);
			zipOutputStream.write(StringUtils.stringToBytes(xml));
			zipOutputStream.closeArchiveEntry();
		}
	}

	/**
	 * Writes an entry with the given store name that contains the exported data of
	 * the given store. Encrypted stores are encrypted as a whole.
	 */
	@SuppressWarnings("resource")
	private void writeStore(ZipArchiveOutputStream zipOutputStream, String storeName, IStore store,
			SchemaEntry schemaEntry) throws IOException, StorageException {
		IStore storeToExport = store;

		// The schema entry alone decides encryption, for global and project stores alike.
		boolean encrypted = EncryptedStorageHandler.isEncrypted(schemaEntry);
		if (encrypted) {
			/*
			 * Create a dedicated encrypting reader and use it instead of the actual store.
			 */
			storeToExport = new EncryptingStore(storeToExport);
			// Recorded here so writeEncryptedStores can list it at the end.
			encryptedStores.add(storeName);
		}

		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storeName);
		zipOutputStream.putArchiveEntry(zipEntry);

		/*
		 * Write the actual byte data. When using encryption, the store is exported into
		 * a byte array first, whose complete contents are then encrypted and written to
		 * the zip stream.
		 */
		if (encrypted) {
			// An encrypted store is buffered completely in memory before encryption, so it must
			// fit into one byte array.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			StorageUtils.exportStore(storeToExport, dos);
			dos.close();
			zipOutputStream.write(EncryptedStorageHandler.encrypt(baos.toByteArray(), determineEncryptionKey()));
		} else {
			// The wrapper is only flushed, not closed. Closing it would close the ZIP stream and
			// end the whole archive.
			DataOutputStream dos = new DataOutputStream(zipOutputStream);
			StorageUtils.exportStore(storeToExport, dos);
			dos.flush();
		}

		zipOutputStream.closeArchiveEntry();
	}

	/**
	 * Returns all stores (identified by unique schema names such as
	 * {@code analysis-profiles}) that can be exported and re-imported safely.
	 */
	private static Set<String> getStoresToBackup(IndexSchema indexSchema) {
		// Only stores with the BACKUP option are exported. As a HashSet, their order, and so the
		// entry order in the archive, is unspecified.
		Set<String> storesToBackup = new HashSet<>();
		UnmodifiableSet<String> storeNames = indexSchema.getEntryNames();
		for (String storeName : storeNames) {
			SchemaEntry entry = indexSchema.getEntry(storeName);
			if (entry.getStorageOptions().contains(EStorageOption.BACKUP)) {
				storesToBackup.add(storeName);
			}
		}

		return storesToBackup;
	}

	/**
	 * Adds the JSON representation of all external metrics to a zip archive as a
	 * single entry.
	 */
	private static void writeExternalMetricsDefinitions(ZipArchiveOutputStream zipOutputStream,
			ExternalMetricsDescriptionIndex externalMetricsIndex) throws IOException, StorageException {
		String json = JsonUtils.serializeToJSON(externalMetricsIndex.getAllMetrics());
		writeByteArrayToZipFile(zipOutputStream, json.getBytes(), "custom-external-metrics/metric-entries.json");
	}

	/**
	 * Adds the external findings descriptions and groups of all custom findings
	 * tools to the backup. For the custom tool they are serialized from the given
	 * index, for all other tools the existing files are copied.
	 */
	private static void writeExternalFindingsDefinitions(ZipArchiveOutputStream zipOutputStream,
			ExternalFindingsGroupDescriptionIndex index) throws IOException, StorageException {
		for (EAnalysisTool analysisTool : EAnalysisTool.CUSTOM_FINDINGS_TOOLS) {
			String descriptionStoragePath = ExternalAnalysisFindingsConfiguration
					.getExternalFindingDescriptionsWorkspacePath(analysisTool);
			String groupStoragePath = ExternalAnalysisFindingsConfiguration
					.getExternalFindingGroupsWorkspacePath(analysisTool);

			// CUSTOM definitions come from the index. Other tools' files are copied as they are,
			// and missing files are skipped.
			if (analysisTool == EAnalysisTool.CUSTOM) {
				/* The custom descriptions are stored in the external-findings-groups-descriptions-store */
				String descriptionsJson = JsonUtils.serializeToJSON(index.getDescriptions());
				writeByteArrayToZipFile(zipOutputStream, descriptionsJson.getBytes(), descriptionStoragePath);

				String groupsJson = JsonUtils.serializeToJSON(index.getGroups());
				writeByteArrayToZipFile(zipOutputStream, groupsJson.getBytes(), groupStoragePath);
			} else {
				writeFileToBackup(zipOutputStream,
						ExternalAnalysisFindingsConfiguration.getExternalFindingDescriptionsFile(analysisTool),
						descriptionStoragePath);
				writeFileToBackup(zipOutputStream,
						ExternalAnalysisFindingsConfiguration.getExternalGroupsFile(analysisTool),
						groupStoragePath);
			}
		}
	}

	/**
	 * Writes the given file into a zip file under the specified path. Does nothing
	 * if the file is null or does not exist.
	 */
	private static void writeFileToBackup(ZipArchiveOutputStream zipOutputStream, File file, String storagePath)
			throws IOException {
		// A null or missing file produces no entry at all rather than an empty one.
		if (file == null || !file.exists()) {
			return;
		}

		byte[] bytes = FileSystemUtils.readFileBinary(file);
		writeByteArrayToZipFile(zipOutputStream, bytes, storagePath);
	}

	/**
	 * Writes the given data into the zip file.
	 */
	public static void writeByteArrayToZipFile(ZipArchiveOutputStream zipOutputStream, byte[] data,
			String storagePath) throws IOException {
		// Each call adds one complete entry. A repeated storagePath yields a duplicate entry name.
		ZipArchiveEntry zipEntry = new ZipArchiveEntry(storagePath);
		zipOutputStream.putArchiveEntry(zipEntry);
		zipOutputStream.write(data);
		zipOutputStream.closeArchiveEntry();
	}
}
