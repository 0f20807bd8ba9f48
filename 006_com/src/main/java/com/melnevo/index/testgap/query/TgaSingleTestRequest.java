/*
 * Builds a test gap request limited to one test path. It passes the baseline, end commit, coverage
 * options, project and storage layer to TgaRequestBase, and overrides two hooks: one that creates
 * a SingleTestDataRetriever and one that labels the result with the test path. createFromHttpQuery
 * reads the end commit, baseline, target path and executed-only flag from the query. It also opens
 * the tests-to-methods index as of the end commit, so the mapping it reads matches the end of the
 * analysed interval.
 */
package com.melnevo.index.testgap.query;

import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.service.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.index.ITgaDataRetriever;
import com.melnevo.service.testgap.index.SingleTestDataRetriever;
import com.melnevo.index.testimpact.TestsToMethodsMapIndex;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.StorageLayer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * TGA is normally used for all tests but it can also be used for a single test. This class encapsulates the relevant
 * data that is needed to generate the TGA http result when the request was limited to a single test path.
 *
 * @see TgaRequest an abstraction for the more typical use-case for TGA
 */
public class TgaSingleTestRequest extends TgaRequestBase {

    /**
     * Boolean parameter to switch between only showing executed methods (true) and showing all methods (false).
     */
    public static final String SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME = "onlyExecutedMethods";

    /**
     * Test path from the query target; it narrows the retriever to this single test and is shown
     * in the result label.
     */
    private final UniformPath pathToTest;
    /**
     * Opened in createFromHttpQuery at the end commit's branch and timestamp, so the
     * test-to-method mapping reflects the interval's end.
     */
    private final TestsToMethodsMapIndex testsToMethodsMapIndex;
    /**
     * Comes from the onlyExecutedMethods query parameter: true keeps only executed methods, false
     * keeps all methods.
     */
    private final boolean showOnlyExecutedMethods;

    public TgaSingleTestRequest(UniformPath pathToTest, long baseline, CommitDescriptor endCommit,
                                TestsToMethodsMapIndex testsToMethodsMapIndex, boolean showOnlyExecutedMethods,
                                CoverageSourceOptions coverageSourceOptions, String projectId, StorageLayer storageLayer) {
        super(coverageSourceOptions, baseline, endCommit, projectId, storageLayer);
        this.pathToTest = pathToTest;
        this.testsToMethodsMapIndex = testsToMethodsMapIndex;
        this.showOnlyExecutedMethods = showOnlyExecutedMethods;
    }

    @Override
    protected ITgaDataRetriever createDataRetriever(TgaDataRetrieverIndexes tgaDataRetrieverIndexes,
                                                    CrossAnnotator crossAnnotator) throws StorageException {
        // The coverage partitions are resolved through the method-last-tested index from the
        // supplied indexes, while the method info index and cross annotator are taken directly
        // from the arguments.
        return new SingleTestDataRetriever(tgaDataRetrieverIndexes.getMethodInfoIndex(), crossAnnotator,
                pathToTest, coverageSourceOptions.getPartitions(tgaDataRetrieverIndexes.getMethodLastTestedIndex()),
                testsToMethodsMapIndex, showOnlyExecutedMethods);
    }

    /**
     * Creates a {@link TgaSingleTestRequest} from an {@link HttpQuery}.
     */
    public static TgaSingleTestRequest createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
            throws StorageException, ServiceException {
        // The end commit is resolved first because its branch and timestamp are needed again to
        // open the tests-to-methods index below.
        CommitDescriptor endCommit = UnresolvedCommitDescriptorUtils.parseAndResolveCommit(query.getStringParameter("end"),
                getCommitDescriptorFactory(serviceInfo.getProjectStorageSystem()));

        SchemaAwareStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem();

        // The baseline commit is reduced to its timestamp because the constructor takes a long,
        // while the end commit is kept as a full descriptor.
        return new TgaSingleTestRequest(
                query.getTargetAsUniformPath(),
                TimeIntervalBasedServiceUtils.getBaselineCommit(query, getCommitDescriptorFactory(projectStorageSystem))
                        .getTimestamp(),
                endCommit,
                projectStorageSystem.openProjectIndex(TestsToMethodsMapIndex.class,
                        HistoryAccessOption.readTimestamp(endCommit.getBranchName(), endCommit.getTimestamp())),
                query.getBooleanParameter(SHOW_EXECUTED_METHODS_ONLY_PARAMETER_NAME),
                CoverageSourceOptions.createFromHttpQuery(query),
                serviceInfo.getProjectId(),
                serviceInfo.getStorageLayer());
    }

    @Override
    protected String getTgaRequestPrefix() {
        // The test path is part of the label so results for different single-test requests can be
        // told apart.
        return "Test gap data for test '" + pathToTest + "'";
    }
}
