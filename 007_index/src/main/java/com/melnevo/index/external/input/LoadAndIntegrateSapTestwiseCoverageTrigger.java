/*
 * Drains the global queue of manually run SAP tests whose testwise coverage is still to be
 * fetched. It pulls each report from the SAP server and hands it to the external-analysis import
 * path. For each queued test, execute calls fetchReportAndTriggerCoverageIntegration, which drops
 * tests of unknown projects and asks the server for the report and log. If the server says the
 * report is not ready, it registers a minutely retry of this trigger. Otherwise it marks the
 * report partial, stores it on the test entry, and opens, commits and schedules an import session
 * for it. Server failures are counted per test key in a static counter that every run in the
 * process shares, and a test leaves the queue once its count reaches the maximum. After the loop
 * the minutely retry is removed if the index lists nothing left to fetch.
 */
package com.melnevo.index.external.input;

import com.melnevo.index.report.coverage.testwise_coverage.TestwiseCoverageReport;
import com.melnevo.index.repository.sap.abapsystem.SapTestwiseCoverageCommunicator;
import com.melnevo.index.testimpact.ManualSapTestInfo;
import com.melnevo.index.testimpact.TemporarySapTestInfoIndex;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoReport;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Trigger that fetches testwise coverage data for manually executed SAP
 * tests from the SAP server and triggers their integration.
 */
public class LoadAndIntegrateSapTestwiseCoverageTrigger extends PrivilegedTriggerBase {

    /**
     * Cron string for scheduling the next test coverage load attempt. It is set to
     * every minute.
     */
    private static final String MINUTELY_SCHEDULING_CRON_EXPRESSION = "* * * * *";

    /**
     * Every fetched report is uploaded into an import session on this branch and partition, at the
     * commit timestamp given by the test's start time.
     */
    private static final String TARGET_PARTITION_FOR_COVERAGE_UPLOAD = "sap-coverage";
    private static final String TARGET_BRANCH_FOR_COVERAGE_UPLOAD = "master";
    /**
     * Keyed by test key and static, so counts carry over between trigger runs within one process
     * but live only in memory. A successful fetch never resets a key's count; the entry is removed
     * only when its test is dropped.
     */
    private static final CounterSet<String> RETRIES_COUNTER = new CounterSet<>();
    /**
     * Failure count at which a test is removed from the queue: failures one to nine keep it
     * queued, and the tenth drops it.
     */
    private static final int MAX_NUMBER_OF_FAILED_RETRIES = 10;

    private static final String MESSAGE_OF_COVERAGE_UPLOAD = "Upload of testwise SAP coverage";

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public void execute() throws SolmeRioException {
        TemporarySapTestInfoIndex sapTestIndex = indexLayer
                .openGlobalIndex(TemporarySapTestInfoIndex.class);

        // Each queued test is handled on its own, so a failed server call for one test is counted
        // and the loop moves on. Storage errors still propagate and end the run.
        for (ManualSapTestInfo testInfo : sapTestIndex.getTestsToBeFetched()) {
            fetchReportAndTriggerCoverageIntegration(testInfo, sapTestIndex);
        }
        // This runs after the loop, so a retry registered during this run is removed again only if
        // the index then lists no test to fetch.
        unschedulePeriodicalRetry(sapTestIndex);
        sapTestIndex.removeOldAndIntegratedReports();
    }

    private void fetchReportAndTriggerCoverageIntegration(ManualSapTestInfo sapTestInfo,
                                                          TemporarySapTestInfoIndex sapTestIndex) throws SolmeRioException {
        // A test whose project id no longer resolves is deleted from the queue and skipped, so it
        // is never retried.
        if (indexLayer.openGlobalIndex(ProjectIndex.class)
                .tryResolveProject(sapTestInfo.getProjectId()).isEmpty()) {
            sapTestIndex.removeValue(sapTestInfo.makeKey());
            LOGGER.warn("Ignoring Manual Sap Test Info because the project with the id "
                    + sapTestInfo.getProjectId() + " does not exist.");
            return;
        }
        // A new communicator is built for each test, bound to that test's project and to the user
        // who executed the test.
        SapTestwiseCoverageCommunicator sapTiaCommunicatior = new SapTestwiseCoverageCommunicator(
                sapTestInfo.getProjectId(), sapTestInfo.getExecutingUser(), indexLayer);

        Pair<String, String> reportAndLogFromSapServer;
        try {
            reportAndLogFromSapServer = sapTiaCommunicatior.getCoverageReportWithLog(sapTestInfo.makeKey());
        } catch (SolmeRioException e) {
            removeFromQueueIfRetriesExceeded(sapTestInfo.makeKey(), sapTestIndex, e);
            return;
        }

        String returnedReportOrStatusMessage = reportAndLogFromSapServer.getFirst();
        // The first pair element is either the report JSON or this exact status text, so the
        // comparison has to match the server's message character for character. Any other text is
        // treated as a report.
        if (returnedReportOrStatusMessage.equals("Coverage report not yet generated.")) {
            schedulePeriodicalRetry();
        } else {
            String returnedLog = reportAndLogFromSapServer.getSecond();
            String report = returnedReportOrStatusMessage;
            LogManager.getLogger().info(returnedLog);
            try {
                // If the text cannot be handled as JSON, the raw report is still stored and
                // integrated unchanged, just without the partial flag.
                report = addPartialFlagToReport(returnedReportOrStatusMessage);
            } catch (JsonSerializationException e){
                LogManager.getLogger().error("Invalid JSON in testwise coverage report.", e);
            }
            sapTestInfo.setReport(report);
            sapTestInfo.setLogMessagesAfterProcessing(returnedLog);
            // Writes the updated entry back under the same key, so the index keeps the report and
            // the server log together with the test info.
            sapTestIndex.setValue(sapTestInfo.makeKey(), sapTestInfo);

            integrateCoverageReport(sapTestInfo, report);
        }
    }

    /**
     * Deserializes the report into TestwiseCoverageReport, sets its partial flag and serializes it
     * again.
     */
    private static String addPartialFlagToReport(String report) throws SolmeRioException {
        TestwiseCoverageReport testwiseCoverage = JsonUtils
                .deserializeFromJson(report, TestwiseCoverageReport.class);
        testwiseCoverage.setPartial(true);
        return JsonUtils.serializeToJSON(testwiseCoverage);
    }

    /**
     * Adds the retrieved response as new testwise coverage report and executes the
     * {@link IntegrateImportedAnalysisResultsTrigger}
     */
    private void integrateCoverageReport(ManualSapTestInfo sapTestInfo,
                                         String report) throws StorageException {
        // Opens the project's session index and creates an upload session whose commit uses the
        // fixed branch and the test's start timestamp.
        ExternalAnalysisImportSessionIndex sessionIndex = indexLayer.openProjectIndex(
                sapTestInfo.getProjectId(), ExternalAnalysisImportSessionIndex.class, null);
        ExternalAnalysisSessionInfo session = sessionIndex.createSessionInfoForCommit(
                new CommitDescriptor(TARGET_BRANCH_FOR_COVERAGE_UPLOAD, sapTestInfo.getStartTimestamp()),
                null, sapTestInfo.getExecutingUser(), MESSAGE_OF_COVERAGE_UPLOAD, TARGET_PARTITION_FOR_COVERAGE_UPLOAD, false);

        // The report is recorded under the uniform path "SAP-Testwise-Coverage" with the
        // TESTWISE_COVERAGE format name. ReportIntegrator.createReportParser selects a parser by
        // that name, ignoring case.
        ExternalAnalysisImportInfoReport.Builder builder = new ExternalAnalysisImportInfoReport.Builder(null,
                EReportFormat.TESTWISE_COVERAGE.name());
        builder.addReport("SAP-Testwise-Coverage", report);
        sessionIndex.insertImportInfos(session, new ExternalAnalysisImportInfos(Collections.singletonList(builder.build())));

        // The session is committed and saved before the job is scheduled, because getSession in
        // SessionBasedExternalAnalysisResultsTriggerBase rejects a session that is still open.
        session.setCommitted();
        sessionIndex.setSessionInfo(session.getSessionId(), session);
        // If markSessionAsScheduled returns false, the assertion fails and the integration job
        // below is never scheduled.
        CCSMAssert.isTrue(sessionIndex.markSessionAsScheduled(session), "Could not mark session as scheduled.");

        // The job carries the session's commit, which is the commit that getSession in the base
        // class maps back to a session id.
        JobDescriptor integrationJob = new JobDescriptor(sapTestInfo.getProjectId().toString(),
                IntegrateImportedAnalysisResultsTrigger.class, session.getCommit(),
                "External testwise SAP coverage was downloaded.");
        SchedulerCommunicator.scheduleExternalJob(indexLayer, integrationJob);
    }

    /**
     * Schedules {@link LoadAndIntegrateSapTestwiseCoverageTrigger} in the next
     * minute if it's not already scheduled
     */
    private void schedulePeriodicalRetry() {
        PeriodicMaintenanceJobRegistry jobRegistry = PeriodicMaintenanceJobRegistry.getInstance();
        // Checks the jobs due one minute from now. If a job for this trigger class is already
        // among them, the minutely cron is registered, and adding it again would duplicate it.
        long timestampNextMinute = System.currentTimeMillis() + 60 * 1000;
        boolean periodicTrialAlreadyScheduled = jobRegistry.getScheduledJobs(timestampNextMinute).stream()
                .anyMatch(job -> job.getTriggerName().equals(getClass().getName()));
        if (!periodicTrialAlreadyScheduled) {
            jobRegistry.addScheduledTrigger(MINUTELY_SCHEDULING_CRON_EXPRESSION, getClass());
        }
    }

    /**
     * Removes {@link LoadAndIntegrateSapTestwiseCoverageTrigger} from scheduled
     * jobs if it's not needed
     */
    private void unschedulePeriodicalRetry(TemporarySapTestInfoIndex sapTestIndex)
            throws StorageException {
        // Only the first registration for this class is removed, since schedulePeriodicalRetry
        // checks for an existing one before adding another.
        if (sapTestIndex.getTestsToBeFetched().isEmpty()) {
            PeriodicMaintenanceJobRegistry.getInstance().removeFirstScheduledTriggerByClass(getClass());
        }
    }

    /**
     * Increments the counter for the given test key and removes the test key
     * from the index as fetchable tests if the retries of the tests reach a
     * maximum
     */
    private static void removeFromQueueIfRetriesExceeded(String testKey, TemporarySapTestInfoIndex sapTestIndex, SolmeRioException e)
            throws StorageException {
        // Worked example: the first failure logs retry #1 and returns. The tenth raises the count
        // to 10, which is not below the maximum, so both the counter entry and the queued test are
        // removed and that test's coverage is never fetched.
        RETRIES_COUNTER.inc(testKey);
        LogManager.getLogger()
                .error("Failed executing remote function call (RFC) on SAP Server. This was retry #" + RETRIES_COUNTER.getValue(testKey)
                + ". Will unschedule integration of " + testKey + " after unsuccessful "
                + MAX_NUMBER_OF_FAILED_RETRIES + " retries. Coverage data will be lost.", e);
        if (RETRIES_COUNTER.getValue(testKey) < MAX_NUMBER_OF_FAILED_RETRIES) {
            return;
        }
        RETRIES_COUNTER.remove(testKey);

        sapTestIndex.removeValue(testKey);
    }

}
