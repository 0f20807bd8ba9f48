package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.Token;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Runs queries (see {@link QueryCompiler} for the language) on the objects of a {@link KeyedObjectIndexBase}, either
 * at a point in time or as trend over a time range.
 */
public class QueryEngine {

	/**
	 * Returns the keys of the objects that exist at the given time and match the query, sorted. The tokens of the
	 * query are rewritten by the preprocessors in the given order before parsing.
	 */
	public static <T> List<String> selectIds(KeyedObjectIndexBase<T> index, String query, long timestamp,
			List<IQueryPreprocessor> preprocessors)
			throws StorageException, QueryParsingException, QueryCompilationException {
		Predicate<Map<String, Object>> predicate = compile(query, preprocessors);
		KeyedObjectDescriber<T> describer = index.getDescriber();
		List<String> keys = new ArrayList<>();
		index.getObjectsAt(timestamp).forEach((key, object) -> {
			if (predicate.test(describer.getFieldValues(object))) {
				keys.add(key);
			}
		});
		Collections.sort(keys);
		return keys;
	}

	/**
	 * Returns the number of objects matching the query over the given time range: a value at the start, at each time
	 * in the range at which the number changed, and at the end.
	 */
	public static <T> PairList<Long, Double> selectTrend(KeyedObjectIndexBase<T> index, String query, long start,
			long end, List<IQueryPreprocessor> preprocessors)
			throws StorageException, QueryParsingException, QueryCompilationException {
		Predicate<Map<String, Object>> predicate = compile(query, preprocessors);
		KeyedObjectDescriber<T> describer = index.getDescriber();

		// all changes of all objects by time, each as the set of keys matching after the change
		TreeMap<Long, Map<String, Boolean>> matchChangesByTime = new TreeMap<>();
		for (Map.Entry<String, TreeMap<Long, T>> history : index.getHistories().entrySet()) {
			for (Map.Entry<Long, T> version : history.getValue().entrySet()) {
				boolean matches = version.getValue() != null
						&& predicate.test(describer.getFieldValues(version.getValue()));
				matchChangesByTime.computeIfAbsent(version.getKey(), time -> new TreeMap<>())
						.put(history.getKey(), matches);
			}
		}

		Set<String> matchingKeys = new HashSet<>();
		PairList<Long, Double> trend = new PairList<>();
		boolean startAdded = false;
		for (Map.Entry<Long, Map<String, Boolean>> change : matchChangesByTime.entrySet()) {
			long time = change.getKey();
			if (time > end) {
				break;
			}
			if (time > start && !startAdded) {
				trend.add(start, (double) matchingKeys.size());
				startAdded = true;
			}
			int countBefore = matchingKeys.size();
			change.getValue().forEach((key, matches) -> {
				if (matches) {
					matchingKeys.add(key);
				} else {
					matchingKeys.remove(key);
				}
			});
			if (time > start && matchingKeys.size() != countBefore) {
				trend.add(time, (double) matchingKeys.size());
			}
		}
		if (!startAdded) {
			trend.add(start, (double) matchingKeys.size());
		}
		if (end > start) {
			trend.add(end, (double) matchingKeys.size());
		}
		return trend;
	}

	/** Tokenizes, preprocesses and compiles the query. */
	private static Predicate<Map<String, Object>> compile(String query, List<IQueryPreprocessor> preprocessors)
			throws StorageException, QueryParsingException, QueryCompilationException {
		List<Token> tokens = QueryLexer.tokenize(query);
		for (IQueryPreprocessor preprocessor : preprocessors) {
			tokens = preprocessor.preprocess(tokens);
		}
		return QueryCompiler.compile(tokens);
	}
}
