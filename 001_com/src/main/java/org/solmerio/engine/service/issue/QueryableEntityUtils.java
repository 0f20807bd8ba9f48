/*
 * Runs queries over keyed history indexes through QueryEngine, either as a trend over a time range
 * or as a list of matching ids at a point in time. Every query first gets the same three
 * preprocessors, which need the global storage, the project storage and the current user.
 * runIssueQueryNow delegates to runIssueQuery with the current time, and
 * performQueryWithEmptyHandling also goes through runIssueQuery unless the query is empty.
 */
package org.solmerio.engine.service.issue;

import jakarta.ws.rs.BadRequestException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides various utility methods for queries.
 */
public class QueryableEntityUtils {

    /** Retrieves the trend for a query in a time interval. */
    public static <T> PairList<Long, Double> getIssueTrend(KeyedObjectIndexBase<T> historyIndex,
                                                           SchemaAwareStorageSystem projectStorageSystem,
                                                           SchemaAwareStorageSystem globalStorageSystem, String queryString,
                                                           long start, long end, User currentUser) throws StorageException, BadRequestException {
        // end time may not be in the future
        end = Math.min(end, System.currentTimeMillis());
        // By this point end has been clamped to the present. For example, a requested end one hour
        // ahead becomes System.currentTimeMillis().
        try {
            return QueryEngine.selectTrend(historyIndex, queryString, start, end,
                    getPreprocessors(globalStorageSystem, projectStorageSystem, currentUser));
        } catch (QueryCompilationException | QueryParsingException e) {
            // Unlike the id queries below, which pass parse and compile errors on to the caller as
            // checked exceptions, the trend converts them into a BadRequestException that carries
            // the engine's message.
            throw new BadRequestException("Could not process query: " + e.getMessage(), e);
        }
    }

    /**
     * Runs a query on a history index at the given timestamp and returns the matching issue ids.
     */
    public static <T> List<String> runIssueQuery(KeyedObjectIndexBase<T> index, String query, long timestamp,
                                         SchemaAwareStorageSystem projectStorageSystem,
                                         SchemaAwareStorageSystem globalStorageSystem, User currentUser)
            throws StorageException, QueryParsingException, QueryCompilationException {
        // The timestamp decides which state of the history index the query is evaluated against.
        return QueryEngine.selectIds(index, query, timestamp, getPreprocessors(globalStorageSystem, projectStorageSystem, currentUser));
    }

    /**
     * Runs a query at the current time and returns the matching issue ids.
     */
    public static <T> List<String> runIssueQueryNow(KeyedObjectIndexBase<T> index, String query,
                                            SchemaAwareStorageSystem projectStorageSystem,
                                            SchemaAwareStorageSystem globalStorageSystem, User currentUser)
            throws StorageException, QueryParsingException, QueryCompilationException {
        // The clock is read once, so the whole query sees one consistent moment.
        return runIssueQuery(index, query, System.currentTimeMillis(), projectStorageSystem,
                globalStorageSystem, currentUser);
    }

    /**
     * A new list is built for each call, so preprocessors never share state between queries. The
     * engine receives them in this order: group expansion, current user, then baseline.
     */
    private static List<IQueryPreprocessor> getPreprocessors(SchemaAwareStorageSystem globalStorageSystem,
                                                             SchemaAwareStorageSystem projectStorageSystem, User currentUser) {
        List<IQueryPreprocessor> preprocessors = new ArrayList<>();
        preprocessors.add(new GroupExpansionPreprocessor(globalStorageSystem));
        preprocessors.add(new CurrentUserPreprocessor(currentUser));
        preprocessors.add(new BaselinePreprocessor(projectStorageSystem));
        return preprocessors;
    }

    /**
     * Evaluates a query, and if it is empty uses all keys of the item index instead. The result is sorted.
     */
    public static <T, I extends Serializable> List<String> performQueryWithEmptyHandling(
            String query, SerializationBasedValueIndex<I> itemIndex, KeyedObjectIndexBase<T>
            historyIndex, long timestamp, CommitResolvingStorageSystem projectStorageSystem,
            SchemaAwareStorageSystem globalStorageSystem, User user)
            throws StorageException, QueryCompilationException, QueryParsingException {
        List<String> issueIds;
        // An empty query string does not go to the engine at all. It means every key currently in
        // the item index, and the timestamp is ignored in that case.
        if (query.isEmpty()) {
            issueIds = itemIndex.getAllKeys();
        } else {
            issueIds = runIssueQuery(historyIndex, query, timestamp, projectStorageSystem,
                    globalStorageSystem, user);
        }

        // Sorting both branches gives callers a stable order whichever source produced the ids.
        return CollectionUtils.sort(issueIds);
    }

}
