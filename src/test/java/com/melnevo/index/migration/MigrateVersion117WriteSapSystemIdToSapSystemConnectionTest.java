package com.melnevo.index.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.MigratedZipInputStream;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.external.input.InMemoryProjectStorage;
import com.melnevo.index.option.ProjectOptionIndex;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Tests the migration of the SAP system id from the project options to the SAP system connection. */
class MigrateVersion117WriteSapSystemIdToSapSystemConnectionTest {

	/** Returns a backup entry holding an exported project options store with the given SAP system id. */
	private static MigratedZipInputStream projectOptionsEntry(String sapSystemId) throws Exception {
		InMemoryStore store = new InMemoryStore();
		store.put("project:sap.system".getBytes(StandardCharsets.UTF_8),
				("option\u0003" + sapSystemId).getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("p/project-options"));
			StorageUtils.exportStore(store, new DataOutputStream(out));
		}
		MigratedZipInputStream in = new MigratedZipInputStream(new ByteArrayInputStream(zip.toByteArray()), List.of());
		in.getNextZipEntry();
		return in;
	}

	/**
	 * The SAP system id of the project's options is written to the SAP connection whose repository the project
	 * analyzes; a different id already written for that connection fails the import.
	 */
	@Test
	void writesSapSystemIdToConnectionOfProject() throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		IndexSchema projectSchema = new IndexSchema();
		projectSchema.addEntry(ProjectOptionIndex.INDEX_NAME, new SchemaEntry(ProjectOptionIndex.class));
		StorageLayer storageLayer = InMemoryProjectStorage.createWithProject(projectSchema);
		InMemoryProjectStorage.configureAbapRepository(storageLayer);
		ServerOptionIndex options = storageLayer.openGlobalIndex(ServerOptionIndex.class);
		ServerOptionRegistry.getInstance().putOption("server", AbapSystemDescription.OPTION_NAME, "cfg",
				new AbapSystemDescription(), options);
		IndexLayer indexLayer = IndexLayer.of(storageLayer);
		MigrateVersion117WriteSapSystemIdToSapSystemConnection migration = new MigrateVersion117WriteSapSystemIdToSapSystemConnection(
				Set.of(), null, indexLayer);
		BackupImportStatus.ImportProgress progress = new BackupImportStatus.ImportProgress("p");

		migration.importProjectOptionsStoreAndMigrateSapSystemId(projectOptionsEntry("ABC"), "p/project-options",
				new PublicProjectId("p"), storageLayer.openProjectStorageSystem("p"), ProjectOptionIndex.INDEX_NAME,
				progress);
		assertEquals("ABC", AbapSystemDescription.getInstanceFromOptionIndex("cfg", options).jcoR3Name);

		assertThrows(MigrationException.class,
				() -> migration.importProjectOptionsStoreAndMigrateSapSystemId(projectOptionsEntry("XYZ"),
						"p/project-options", new PublicProjectId("p"), storageLayer.openProjectStorageSystem("p"),
						ProjectOptionIndex.INDEX_NAME, progress));
		assertEquals(EBackupStatus.FAILURE, progress.getStatus());
	}
}
