/*
 * Checks the trigger that fetches coverage reports for manual tests from a remote system over JCo.
 * A test is queued for configured project "p" and another for project "gone", which was never
 * registered. The remote function first answers with a not-ready message and later with a JSON
 * report. Between the two runs the test checks the queue and removes the trigger's follow-up run
 * from the global maintenance registry. After the second run it checks that the test has left the
 * queue and that its stored report is marked partial.
 */
package com.melnevo.index.external.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;
import com.sap.conn.jco.JCoDestinationManager;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.crypto.EncryptedStorageHandler;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the trigger that fetches the testwise coverage of manual SAP tests. */
class LoadAndIntegrateSapTestwiseCoverageTriggerTest {

	/**
	 * Tests of removed projects are dropped; while the SAP system of the project's ABAP repository has no report
	 * yet, the test stays queued and the trigger schedules itself every minute; a ready report is kept, marked
	 * partial, and handed to integration.
	 */
	@Test
	void fetchesReportOnceReadyAndDropsTestsOfRemovedProjects() throws Exception {
		// The primary key of the encrypted storage handler is set before any storage is created.
		EncryptedStorageHandler.setPrimaryKey(EncryptedStorageHandler.createKey("test"));
		StorageLayer storageLayer = InMemoryProjectStorage.createWithProject(new IndexSchema());
		// Project "p" gets a Git connector whose account credentials lead to the system
		// description registered next.
		InMemoryProjectStorage.configureAbapRepository(storageLayer);
		AbapSystemDescription system = new AbapSystemDescription();
		system.jcoAshost = "sap.example";
		// The system description is stored as a server option in the global option index.
		ServerOptionRegistry.getInstance().putOption("server", AbapSystemDescription.OPTION_NAME, "cfg", system,
				storageLayer.openGlobalIndex(ServerOptionIndex.class));
		// The handler fills both export parameters: a report that is not ready yet and an empty
		// log.
		JCoDestinationManager.registerFunction("/CQSE/GET_TESTWISE_COVERAGE", List.of("I_TEST_KEY", "I_USER"),
				function -> {
					function.getExportParameterList().setValue("E_REPORT",
							"Coverage report not yet generated.".getBytes(StandardCharsets.UTF_8));
					function.getExportParameterList().setValue("E_LOG", new byte[0]);
				});
		TemporarySapTestInfoIndex tests = storageLayer.openGlobalIndex(TemporarySapTestInfoIndex.class);
		// Only this test belongs to project "p", which exists; the other one's project was never
		// registered.
		ManualSapTestInfo test = new ManualSapTestInfo(new InternalProjectId("p"), "TESTER", System.currentTimeMillis());
		ManualSapTestInfo removed = new ManualSapTestInfo(new InternalProjectId("gone"), "TESTER", 1000);
		tests.setValue(test.makeKey(), test);
		tests.setValue(removed.makeKey(), removed);

		PrivilegedTriggerBase trigger = PrivilegedTriggerBase
				.createTrigger(LoadAndIntegrateSapTestwiseCoverageTrigger.class.getName());
		trigger.init(JobDescriptor.createMaintenanceTrigger(LoadAndIntegrateSapTestwiseCoverageTrigger.class, "test"),
				storageLayer, new NoOpLogger(), null, null, null, null, null);
		trigger.execute();

		// The entry for project "gone" is removed, and the test for "p" stays queued because its
		// report is not ready.
		assertEquals(List.of(test.makeKey()), tests.getAllKeys());
		PeriodicMaintenanceJobRegistry registry = PeriodicMaintenanceJobRegistry.getInstance();
		// The registry is a global singleton. Removing the follow-up run proves it was scheduled
		// and keeps it from carrying over to the second run.
		assertTrue(registry.removeFirstScheduledTriggerByClass(LoadAndIntegrateSapTestwiseCoverageTrigger.class));

		// The new handler replaces the earlier one and answers with a JSON report and a log.
		JCoDestinationManager.registerFunction("/CQSE/GET_TESTWISE_COVERAGE", List.of("I_TEST_KEY", "I_USER"),
				function -> {
					function.getExportParameterList().setValue("E_REPORT",
							"{\"tests\":[]}".getBytes(StandardCharsets.UTF_8));
					function.getExportParameterList().setValue("E_LOG", "done".getBytes(StandardCharsets.UTF_8));
				});
		trigger.execute();
		// Once a report arrives, the test is no longer waiting to be fetched.
		assertTrue(tests.getTestsToBeFetched().isEmpty());
		// The stored report now has "partial" set to true.
		assertTrue(tests.getValue(test.makeKey()).getReport().contains("\"partial\":true"));
	}
}
