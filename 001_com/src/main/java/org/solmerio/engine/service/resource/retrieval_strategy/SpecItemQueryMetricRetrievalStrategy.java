/*
 * Computes metrics for a stored spec item query path. The shared base resolves the path to spec
 * item ids, and this class adds a test reference count and a coverage value, both computed by
 * SpecItemMetricCalculator from each item's code references. The schema and the entry must agree
 * on value positions: the base metric is at index 0, and the two added metrics are at 1 and 2.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.issue_reference.SpecItemCodeReference;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.computation.SpecItemMetricCalculator;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class SpecItemQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

    public SpecItemQueryMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        super(projectStorageSystem);
    }

    @Override
    protected MetricDirectorySchema createMetricSchema() {
        // Entries added here come after the base schema's own entries, which gives them indices 1
        // and 2 in every entry built by this class.
        MetricDirectorySchema schema = super.createMetricSchema();
        schema.addEntry(new MetricDirectorySchemaEntry("Test Reference Count",
                "Count of tests referencing the spec items",
                MetricDirectorySchemaEntry.EAggregation.SUM,
                EMetricValueType.NUMERIC,
                EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.LOW_IS_BAD)));
        schema.addEntry(new MetricDirectorySchemaEntry("Spec Item Coverage",
                "The ratio of tested items versus all the available items",
                MetricDirectorySchemaEntry.EAggregation.SUM,
                EMetricValueType.NUMERIC,
                EnumSet.of(EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD)));
        return schema;
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
                                                        HistoryAccessOption historyAccessOption,
                                                        SchemaAwareStorageSystem globalStorageSystem,
                                                        User currentUser) throws StorageException {
        // The item, history and query indexes are opened with a null history option. The history
        // access option is applied only to the code reference index further down.
        SpecItemIndex specItemIndex = projectStorageSystem.openProjectIndex(
                SpecItemIndex.class, null);
        SpecItemHistoryIndex specItemHistoryIndex = projectStorageSystem.openProjectIndex(
                SpecItemHistoryIndex.class, null);
        SpecItemQueryIndex specItemQueryIndex = projectStorageSystem.openProjectIndex(
                SpecItemQueryIndex.class, null);

        // get all spec items
        List<String> specItemIds = super.getIssueIds(uniformPath,
                historyAccessOption.getTimestampOrNow(), specItemIndex, specItemHistoryIndex,
                specItemQueryIndex, globalStorageSystem, currentUser);
        // A null id list is passed on as null, before any code references are loaded.
        if (specItemIds == null) {
            return null;
        }

        // Opening this index with the caller's history option makes the references reflect the
        // requested point in history rather than the latest state.
        SpecItemCodeReferenceIndex specItemCodeReferenceIndex = projectStorageSystem.openProjectIndex(
                SpecItemCodeReferenceIndex.class, historyAccessOption);

        // The size 3 covers the base count metric plus the two entries added in
        // createMetricSchema. The later setValue calls on indices 1 and 2 depend on this.
        MetricDirectoryEntry metricDirectoryEntry = getMetricDirectoryEntry(specItemIds, uniformPath, 3);

        // get code references for all spec items
        List<ArrayList<SpecItemCodeReference>> codeReferences = specItemCodeReferenceIndex.getValues(specItemIds);

        // Test Reference Count
        metricDirectoryEntry.setValue(1,
                (double) SpecItemMetricCalculator.computeSpecItemTestCountMetric(codeReferences));
        // Spec Item Coverage
        int testedItemsCount = SpecItemMetricCalculator.computeTestedItemsCount(specItemIds, codeReferences);
        // Coverage is computed from the number of tested items and the total number of ids. For
        // example, 3 tested items out of 4 are passed in as 3 and 4.
        metricDirectoryEntry.setValue(2,
                SpecItemMetricCalculator.computeSpecItemCoverageMetric(testedItemsCount, specItemIds.size()));

        return metricDirectoryEntry;
    }

    @Override
    protected String getBasicMetricName() {
        // Used by the base as the name of the count metric at index 0.
        return "Spec Items";
    }

    @Override
    protected String getPathPrefix() {
        // Lets the base recognize a path as a spec item query and strip the prefix to find the
        // stored query name.
        return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX;
    }

    @Override
    protected String getPathPrefixWithSeparator() {
        return SpecItemQueryIndex.SPEC_ITEM_QUERY_PATH_PREFIX_WITH_SEPARATOR;
    }

    @Override
    protected SerializationBasedValueIndex<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException {
        return projectStorageSystem.openProjectIndex(SpecItemQueryIndex.class, null);
    }

    @Override
    protected SpecItemHistoryIndex getHistoryIndex(CommitDescriptor commit) throws StorageException {
        // The commit argument is ignored: the same project spec item history index is opened for
        // every commit.
        return projectStorageSystem.openProjectIndex(SpecItemHistoryIndex.class, null);
    }
}
