/*
 * Serves a project's redundant-literal findings as a list, filtered by request parameters and
 * sorted by how often each literal occurs. process checks read permission and the schema, then
 * delegates to the static getRedundantLiterals, which the treemap service also calls directly.
 * getRedundantLiterals reads the size, occurrence and regex parameters and loads every entry of
 * RedundantLiteralIndex. It keeps the entries that pass all four filters and wraps each one in a
 * RedundantLiteralInfo. getPatternParameter turns the optional regex parameters into compiled
 * patterns or null.
 */
package com.melnevo.service.audit;

import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Bean extracting the {@link RedundantLiteralIndex} */
@ASolmeRioService(id = RedundantLiteralService.SERVICE_NAME, scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.MIN_LITERAL_SIZE, methods={EHttpMethod.GET}, description = "The minimum literal size in characters.", required=true),
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.MIN_OCCURRENCES, methods={EHttpMethod.GET}, description = "The minimum occurrences of a literal.", required=true),
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.INCLUDE_REGEX_PARAMETER_NAME, methods={EHttpMethod.GET}, description = "Regular expression for included literals", required = false),
		@ASolmeRioServiceParameterDoc(name = RedundantLiteralService.EXCLUDE_REGEX_PARAMETER_NAME, methods={EHttpMethod.GET}, description = "Regular expression to exclude literals", required = false),
})
public class RedundantLiteralService extends SolmeRioServiceBase {

	/** Service name. */
	public static final String SERVICE_NAME = "redundant-literals";
	/** The minimum literal size (in characters) */
	public static final String MIN_LITERAL_SIZE = "minLiteral";
	/** The minimum occurrences per literal */
	public static final String MIN_OCCURRENCES = "minOccurrences";
	/** Name of the include parameter */
	public static final String INCLUDE_REGEX_PARAMETER_NAME = "include-regex";
	/** Name of the exclude parameter */
	public static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";

	/** The default minimum length of literals in characters. */
	public static final int DEFAULT_MIN_LITERAL_SIZE = 5;
	/** The default minimum occurrences of a literal. */
	public static final int DEFAULT_MIN_OCCURRENCES = 10;
    /** The default inclusion pattern for literals: any characters. */
    public static final String DEFAULT_INCLUDE_REGEX = ".*";
    /** The default exclusion pattern for literals: the empty string. */
    public static final String DEFAULT_EXCLUDE_REGEX = "";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any storage access, so the schema lookup and the index read below happen
		// only for callers allowed to read the project.
		getPermissions().checkReadCurrentProject();

		// Without a 'redundantliterals' schema entry the index is never opened, and the response
		// is an empty list.
		if (getProjectStorageSystem().getSchema().getEntry("redundantliterals") == null) {
			return serializeObjectToHttp(new ArrayList<RedundantLiteralInfo>(), query);
		}

		return serializeObjectToHttp(getRedundantLiterals(query, determineHistoryOption(query), getProjectStorageSystem()), query);
	}

	/** Returns the redundant literals for a given query */
	public static List<RedundantLiteralInfo> getRedundantLiterals(HttpQuery query, HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorage) throws ServiceException {
		// When a parameter is absent, the limits fall back to 5 characters and 10 occurrences.
		int minLiteralSize = query.getIntParameter(MIN_LITERAL_SIZE, DEFAULT_MIN_LITERAL_SIZE);
		int minOccurrences = query.getIntParameter(MIN_OCCURRENCES, DEFAULT_MIN_OCCURRENCES);
	    // With the default '.*' every literal passes inclusion, while the empty exclusion default
	    // yields a null pattern, which turns that filter off below.
	    Pattern includeLiteralPattern = getPatternParameter(query, INCLUDE_REGEX_PARAMETER_NAME, DEFAULT_INCLUDE_REGEX);
	    Pattern excludeLiteralPattern = getPatternParameter(query, EXCLUDE_REGEX_PARAMETER_NAME, DEFAULT_EXCLUDE_REGEX);

	    PairList<String, CounterSet<String>> literalAndInfos;
		try {
			// Reads every literal together with its per-file occurrence counter; all filtering
			// happens in memory afterwards, so the cost grows with the whole index rather than
			// with the result.
			literalAndInfos = projectStorage.openProjectIndex(RedundantLiteralIndex.class, historyAccessOption).getAllEntries();
		} catch (StorageException e) {
			// A storage failure reaches the client as a bad request, with a hint to enable the
			// index in the analysis profile.
			throw new BadRequestException("Error accessing RedundantLiteralIndex. Did you enable it in the analysis profile ('Other options')?", e);
		}
		List<RedundantLiteralInfo> redundantLiterals = new ArrayList<>();
		for (int i = 0; i < literalAndInfos.size(); i++) {
            String literal = literalAndInfos.getFirst(i);
            // find() matches anywhere in the literal, so include 'foo' keeps a literal containing
            // 'xfooy'; anchor the pattern with ^ and $ to require a full match.
            if (includeLiteralPattern != null && !includeLiteralPattern.matcher(literal).find())
                continue; /* Does not match inclusion pattern */
            // Exclusion wins, so a literal matching both patterns is dropped.
            if (excludeLiteralPattern != null && excludeLiteralPattern.matcher(literal).find())
                continue; /* Matches exclusion pattern */
            CounterSet<String> occurrencesByFile = literalAndInfos.getSecond(i);
			// Both thresholds are inclusive, and the length check discounts two characters: with
			// minLiteral 5, a literal of length 7 passes and one of length 6 is dropped. The
			// occurrence total sums the counts over all files.
			if (occurrencesByFile.getTotal() >= minOccurrences && literal.length() - 2 >= minLiteralSize) {
				redundantLiterals.add(new RedundantLiteralInfo(literal, occurrencesByFile));
			}
		}
		// Most frequent literals come first; Collections.sort is stable, so literals with equal
		// counts keep their index order.
		Comparator<RedundantLiteralInfo> byOccurencesReversed = Comparator.comparingInt(RedundantLiteralInfo::getOccurrences).reversed();
		Collections.sort(redundantLiterals, byOccurencesReversed);
		return redundantLiterals;
	}

    // Returns a compiled pattern, or null when the parameter or its default is empty; an invalid
    // regex becomes a BadRequestException that quotes the pattern and the parser message.
    private static Pattern getPatternParameter(HttpQuery query, String regexParameterName, String defaultRegex) throws BadRequestException {
        String parameterRegex = query.getStringParameter(regexParameterName, defaultRegex);
        if (!StringUtils.isEmpty(parameterRegex)) {
            try {
                return Pattern.compile(parameterRegex);
            } catch (PatternSyntaxException e) {
                throw new BadRequestException("Could not compile submitted regex: " + parameterRegex + ". " + e.getMessage(), e);
            }
        }
        return null;
    }

    /** Inner class to represent a redundant literal */
	public static class RedundantLiteralInfo {

		private final String literal;
		/**
		 * Total across all files, fixed at construction from the counter.
		 */
		private final int occurrences;
		/**
		 * Files in which the literal occurs, copied from the counter's keys into a new list.
		 */
		private final List<String> files;

		public RedundantLiteralInfo(String literal, CounterSet<String> occurrencesByFile) {
			this.literal = literal;
			this.occurrences = occurrencesByFile.getTotal();
			this.files = new ArrayList<>(occurrencesByFile.getKeys());
		}

		/**
		 * Hands out an unmodifiable view, so callers such as the treemap builder can only iterate
		 * it.
		 */
		public List<String> getFiles() {
			return CollectionUtils.asUnmodifiable(files);
		}

		public String getLiteral() {
			return literal;
		}

		public int getOccurrences() {
			return occurrences;
		}

	}

}
