package com.melnevo.index.repository.sap.abapsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.conn.jco.JCoDestinationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystemProvider;
import org.solmerio.lib.commons.logging.NoOpLogger;

/**
 * Tests the synchronization of an SAP system connection's ABAP repository: the scheduled full and incremental
 * triggers and the trigger fetching asynchronous exports; the SAP system answers through the JCo stand-in.
 */
class AbapSynchronizeTriggersTest {

	/** The export function's import parameters. */
	private static final List<String> EXPORT_PARAMETERS = List.of("I_EXPORT_CONFIG_ID", "I_INCLUDE_YZ_NAMESPACE",
			"I_CUSTOM_NAMESPACES", "I_IS_FULL_EXPORT", "I_SCI_VARIANT", "I_SCI_USER", "I_INCLUDE_BW_OBJECTS",
			"I_ADD_TEST_COVERAGE", "I_CLEAR_TEST_COVERAGE");

	/** The path of the exported report. */
	private static final String REPORT = "src/ZPACK/PROG/ZREPORT/ZREPORT.abap";

	/** The storage, with working directory and the connection "cfg" scheduled every minute. */
	private StorageLayer storageLayer;

	/** The connection. */
	private final AbapSystemDescription system = new AbapSystemDescription();

	/** The ZIPs the export function returns, in order. */
	private final List<byte[]> exports = new ArrayList<>();

	/** The value of I_IS_FULL_EXPORT in each export call. */
	private final List<String> fullExportFlags = new ArrayList<>();

	/** Creates the storage and offers the export function, which answers with the next of {@link #exports}. */
	private void setUp(Path workingDirectory) throws Exception {
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		LocalMessageBroker broker = new LocalMessageBroker();
		storageLayer = new StorageLayer(new InMemoryStorageSystemProvider(),
				StorageCacheRegistry.createCacheProvider(broker), broker);
		storageLayer.saveGlobalIndexSchema(new IndexSchema());
		MelnevoWorkingDirectoryOption directory = new MelnevoWorkingDirectoryOption();
		directory.workingDirectory = workingDirectory.toString();
		putOption(MelnevoWorkingDirectoryOption.OPTION_NAME, null, directory);
		system.jcoAshost = "sap.example";
		system.fullSynchronizationSchedule = "* * * * *";
		putOption(AbapSystemDescription.OPTION_NAME, "cfg", system);
		JCoDestinationManager.registerFunction("/CQSE/GET_MELNEVO_EXPORT", EXPORT_PARAMETERS, function -> {
			fullExportFlags.add(function.getImportParameterList().getString("I_IS_FULL_EXPORT"));
			function.getExportParameterList().setValue("E_ZIP_CONTENT", exports.remove(0));
		});
	}

	/** Stores the server option. */
	private void putOption(String name, String selector, org.solmerio.engine.index.shared.IOption option)
			throws Exception {
		ServerOptionRegistry.getInstance().putOption("server", name, selector, option,
				storageLayer.openGlobalIndex(ServerOptionIndex.class));
	}

	/** Runs the trigger of the job. */
	private void run(JobDescriptor job) throws Exception {
		PrivilegedTriggerBase trigger = PrivilegedTriggerBase.createTrigger(job.getTriggerName());
		trigger.init(job, storageLayer, new NoOpLogger(), null, null, null, new InstanceConfiguration(), null);
		trigger.execute();
	}

	/** Runs the job that the options schedule now for the given trigger class. */
	private void runScheduled(Class<?> triggerClass) throws Exception {
		for (JobDescriptor job : ScheduleOptionUtils.getOptionScheduledJobs(System.currentTimeMillis(),
				storageLayer)) {
			if (job.getTriggerName().equals(triggerClass.getName())) {
				run(job);
				return;
			}
		}
		throw new AssertionError("Not scheduled: " + triggerClass);
	}

	/** Returns an export ZIP changing the report (by the user, at the time yyyyMMddHHmmss). */
	private static byte[] export(boolean full, String time, String user, String source) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String[][] entries = { { "export_log.txt", "INFO : Export started" },
					{ "export_meta_data.xml", "<export full='" + (full ? "X" : " ") + "' toTime='" + time
							+ "' timeZone='UTC' system='ABC'/>" },
					{ "object_meta_data.xml", "<objects><object type='PROG' name='ZREPORT' user='" + user
							+ "' changed='" + time + "' message='Change by " + user + "'/></objects>" },
					{ REPORT, source } };
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/** Returns the commit messages of the connection's repository, newest first. */
	private static List<String> commitMessages(Path workingDirectory) throws Exception {
		List<String> messages = new ArrayList<>();
		try (Git git = Git.open(workingDirectory.resolve("sap.abap.system/cfg/git").toFile())) {
			for (RevCommit commit : git.log().call()) {
				messages.add(commit.getAuthorIdent().getName() + ": " + commit.getFullMessage().lines().findFirst().get());
			}
		}
		return messages;
	}

	/**
	 * The scheduled full synchronization of a new connection imports a full export as initial commit; the
	 * incremental one then asks for changes only and commits them as their author.
	 */
	@Test
	void importsInitialAndIncrementalExports(@TempDir Path temp) throws Exception {
		setUp(temp);
		exports.add(export(true, "20240102100000", "DEV", "REPORT zreport."));
		exports.add(export(false, "20240103100000", "ALICE", "REPORT zreport.\nWRITE 'x'."));

		runScheduled(AbapFullSynchronizeTrigger.class);
		run(JobDescriptor.createMaintenanceTriggerWithParameter(AbapIncrementalSynchronizeTrigger.class,
				"sap.abap.system/cfg", "test"));

		assertEquals(List.of("X", " "), fullExportFlags);
		assertEquals(List.of("ALICE: Change by ALICE", "ABAP Importer: Start of incremental analysis of ABAP code"),
				commitMessages(temp));
	}

	/**
	 * An asynchronous full synchronization queues the export in the SAP system; the scheduled update trigger
	 * fetches its result once finished, imports it as synchronization commit and forgets the export.
	 */
	@Test
	void fetchesAsynchronousFullExport(@TempDir Path temp) throws Exception {
		setUp(temp);
		exports.add(export(true, "20240102100000", "DEV", "REPORT zreport."));
		exports.add(export(true, "20240103100000", "DEV", "REPORT zreport.\nWRITE 'y'."));
		runScheduled(AbapFullSynchronizeTrigger.class);
		system.executeFullSynchronizationAsynchronously = true;
		putOption(AbapSystemDescription.OPTION_NAME, "cfg", system);
		GlobalSapSystemConnectionOption globalOption = new GlobalSapSystemConnectionOption();
		globalOption.asynchronousExportResultRequestSchedule = "* * * * *";
		putOption(GlobalSapSystemConnectionOption.OPTION_NAME, null, globalOption);
		List<byte[]> results = new ArrayList<>();
		JCoDestinationManager.registerFunction("/CQSE/GET_MELNEVO_EXPORT", EXPORT_PARAMETERS,
				function -> results.add(exports.remove(0)));
		JCoDestinationManager.registerFunction("/CQSE/GET_MELNEVO_BG_EXPORT", List.of("I_UNIT_ID"), function -> {
			function.getExportParameterList().setValue("E_IS_FINISHED", "X");
			function.getExportParameterList().setValue("E_HAS_RESULT", "X");
			function.getExportParameterList().setValue("E_ZIP_CONTENT", results.get(0));
		});

		runScheduled(AbapFullSynchronizeTrigger.class);
		AsynchronousAbapExportIndex exportIndex = storageLayer.openGlobalIndex(AsynchronousAbapExportIndex.class);
		assertEquals(1, exportIndex.getAllScheduledAbapExports().size());
		runScheduled(AsynchronousAbapUpdateTrigger.class);

		assertTrue(exportIndex.getAllScheduledAbapExports().isEmpty());
		assertEquals("ABAP Importer: Sychronization after full ABAP export", commitMessages(temp).get(0));
	}
}
