/*
 * Computes the metric directory entry for a stored issue query path. It opens the issue, issue
 * query and issue history indexes, and the shared base class resolves the path to matching issue
 * ids at the requested time. The hooks below give the base the metric name, the path prefixes and
 * the indexes it reads.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueQueryIndex;

import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The retrieval strategy for metrics on an issue query result.
 */
public class IssueQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

    /**
     * Constructor.
     *
     * @param projectStorageSystem The storage system
     */
    public IssueQueryMetricRetrievalStrategy(SchemaAwareStorageSystem projectStorageSystem) {
        // The base keeps the storage system as projectStorageSystem, which every method here uses
        // to open its indexes.
        super(projectStorageSystem);
    }

    /** {@inheritDoc} */
    @Override
    public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
                                                        HistoryAccessOption historyAccessOption,
                                                        SchemaAwareStorageSystem globalStorageSystem, User currentUser)
            throws StorageException {
        // perform query and get results
        IssueIndex issueIndex = projectStorageSystem.openProjectIndex(IssueIndex.class, null);
        IssueQueryIndex issueQueryIndex = projectStorageSystem.openProjectIndex(IssueQueryIndex.class, null);
        IssueHistoryIndex historyIndex = projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
        // The history index is passed as a raw KeyedObjectIndexBase to fit the base method's
        // generic parameter. The timestamp comes from the history option, or is the current time
        // if none is set.
        List<String> issueIds = super.getIssueIds(uniformPath, historyAccessOption.getTimestampOrNow(), issueIndex,
                (KeyedObjectIndexBase) historyIndex, issueQueryIndex, globalStorageSystem, currentUser);

        // A null from the base is passed on unchanged, so the caller gets no entry at all.
        // Otherwise the entry is built with a value count of 1, because this class adds nothing to
        // the base schema, unlike the spec item strategy, which passes 3.
        if (issueIds == null) {
            return null;
        }

        // get metric directory entry
        return getMetricDirectoryEntry(issueIds, uniformPath, 1);
    }

    /** {@inheritDoc} */
    @Override
    protected String getBasicMetricName() {
        // Used by the base as the name of the single count metric.
        return "Issues";
    }

    /** {@inheritDoc} */
    @Override
    protected String getPathPrefix() {
        // The prefix identifies a path as an issue query. The variant with a separator is used
        // where the stored query name follows it.
        return IssueQueryIndex.ISSUE_QUERY_PATH_PREFIX;
    }

    /** {@inheritDoc} */
    @Override
    protected String getPathPrefixWithSeparator() {
        return IssueQueryIndex.ISSUE_QUERY_PATH_PREFIX_WITH_SEPARATOR;
    }

    /** {@inheritDoc} */
    @Override
    protected SerializationBasedValueIndex<StoredQueryDescriptor> getStoredQueryIndex() throws StorageException {
        return projectStorageSystem.openProjectIndex(IssueQueryIndex.class, null);
    }

    @Override
    protected IssueHistoryIndex getHistoryIndex(CommitDescriptor commit) throws StorageException {
        // The commit argument is not used: the same project history index is opened for every
        // commit.
        return projectStorageSystem.openProjectIndex(IssueHistoryIndex.class, null);
    }
}
