/*
 * Serves the execution history of one test within one partition by walking backward from a
 * requested commit through the predecessor commits recorded with each execution. process reads the
 * test path, the commit and the partition from the query, opens the test execution index as of
 * each visited commit, and collects up to twenty executions that are not artificial merge
 * executions. The collected list and the starting commit are wrapped with per-result counts and a
 * result-to-color map, then serialized into the HTTP response. An empty history is reported as a
 * bad request.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * History of an individual test that was uploaded to a partition.
 */
@ASolmeRioService(id = "test-history", scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceParameterDocs({
        @ASolmeRioServiceParameterDoc(name = TestHistoryService.PARTITION_PARAMETER_NAME, description = TestHistoryService.PARTITION_PARAMETER_DESCRIPTION, required = true),
        @ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving " +
                "the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by " +
                "the name of the branch, followed by a colon.")
})
public class TestHistoryService extends SolmeRioServiceBase {

    public static final String PARTITION_PARAMETER_NAME = "partition";
    public static final String PARTITION_PARAMETER_DESCRIPTION = "This parameter Must be set to the partition in which the test was uploaded.";

    // Upper bound on collected executions: the walk stops once this many are found, even if
    // predecessors are still queued. Hidden merge executions do not count toward it.
    private static final int MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN = 20;

    @Override
    public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
        // The permission check runs before any parameter parsing or index access.
        getPermissions().checkReadCurrentProject();

        UniformPath uniformPath = query.getTargetAsUniformPath();
        CommitDescriptor commit = parseCommit(query.getStringParameter("t"));
        String partition = query.getStringParameter(PARTITION_PARAMETER_NAME);

        List<TestExecutionWithPartition> result = new ArrayList<>();
        // Walk the test history from the given commit along the predecessor commits
        PriorityQueue<CommitDescriptor> commitsForTest = new PriorityQueue<>();
        // A commit can be reached through several predecessor chains, for example when both
        // parents of a merge lead back to the same ancestor, so this set makes sure each commit is
        // looked up only once.
        Set<CommitDescriptor> visitedCommits = new HashSet<>();
        commitsForTest.add(commit); // start search from the commit for which the user navigated to the test details page
        // The loop ends when the queue is drained or twenty executions have been collected,
        // whichever comes first.
        while (!commitsForTest.isEmpty() && result.size() < MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN) {
            // No comparator is given, so the queue polls by CommitDescriptor's natural ordering,
            // and that ordering decides which branch of the history is explored first.
            CommitDescriptor currentCommit = commitsForTest.poll();
            // Set.add returns false for a commit seen before, so a commit queued twice is skipped
            // on its second poll.
            if (!visitedCommits.add(currentCommit)) {
                continue;
            }
            // A separate index view is opened for every visited commit, read at that commit's
            // branch and timestamp.
            TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
                    HistoryAccessOption.readTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp()));
            TestExecutionWithPartition testExecutionInfo = testExecutionIndex.getTest(partition, uniformPath);
            // Because predecessors are only queued from a found execution, a commit without the
            // test also ends the walk along that chain.
            if (testExecutionInfo == null) {
                // If the test was not uploaded for this commit, check the next commit
                continue;
            }
            // Predecessors are queued before the merge check, so the walk continues through merge
            // executions even though they are left out of the result.
            commitsForTest.addAll(testExecutionInfo.getPredecessorCommits());
            if (!testExecutionInfo.isArtificialMergeTestExecution()) {
                // we want to hide merge commits
                result.add(testExecutionInfo);
            }
        }

        // This also covers the case where the test has no execution at the starting commit itself.
        if (result.isEmpty()) {
            throw new BadRequestException("No test execution found for the given parameters.");
        }

        // endCommit is the commit the walk started from, not the oldest commit reached.
        return serializeObjectToHttp(new TestHistoryWrapper(result, commit), query);
    }

    /**
     * Wrapper that adds a result summary and a result color map to the test history in the JSON result.
     */
    @ExportToJavaScript
    private static class TestHistoryWrapper {

        @JsonProperty("testResultSummary")
        private final CounterSet<ETestExecutionResult> testResultSummary = new CounterSet<>();

        @JsonProperty("testHistory")
        private final List<TestExecutionWithPartition> testHistory;

        @JsonProperty("endCommit")
        private final CommitDescriptor endCommit;

        @JsonProperty("resultToColorMap")
        private final Map<ETestExecutionResult, String> resultToColorMap = new HashMap<>();

        public TestHistoryWrapper(List<TestExecutionWithPartition> testHistory,
                                  CommitDescriptor endCommit) {
            this.testHistory = testHistory;
            this.endCommit = endCommit;

            initializeColorMap();
            // Each result value is first incremented by zero, and each execution then adds one to
            // its own result. For example, with three executions of which two passed, PASSED ends
            // at 2.
            this.testResultSummary.incAll(Arrays.asList(ETestExecutionResult.values()), 0);
            for (TestExecutionWithPartition testExecution : this.testHistory) {
                this.testResultSummary.inc(testExecution.getTestExecution().getResult());
            }
        }

        /**
         * Only these five results receive a color, and any other result value has no entry in the
         * map.
         */
        private void initializeColorMap() {
            this.resultToColorMap.put(ETestExecutionResult.PASSED, "green");
            this.resultToColorMap.put(ETestExecutionResult.IGNORED, "yellow");
            this.resultToColorMap.put(ETestExecutionResult.SKIPPED, "yellow");
            this.resultToColorMap.put(ETestExecutionResult.ERROR, "red");
            this.resultToColorMap.put(ETestExecutionResult.FAILURE, "red");
        }
    }
}
