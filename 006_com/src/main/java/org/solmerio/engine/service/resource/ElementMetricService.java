/*
 * Answers metric queries for a resource or a path subtree at a point in history, after checking
 * read access. Recursive queries scan the metric directory index by prefix and pad every entry's
 * value arrays up to the schema length with the schema's default values. Non-recursive queries
 * either hand issue, spec item and test query paths to the issue metric utilities, or read a
 * single entry that is padded the same way. If that entry is missing at the requested commit but
 * exists at the default branch head, an empty placeholder is returned instead. At the root, the
 * artificial architectures child is removed before serialization.
 */
package org.solmerio.engine.service.resource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link ASolmeRioService Service} returning the metric data for a resource.
 * 
 */
@ASolmeRioService(id = "metrics", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Returns the metric values for a resource or a resource sub-tree.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "MetricDirectoryEntry or List<MetricDirectoryEntry>", description = "Returns the metric values for the resource provided after the slash. "
		+ "For recursive queries, returns a list with all metric values of resources found in the sub-tree. "
		+ "The returned metrics are to be interpreted with respect to a schema, "
		+ "which can be queried using an explicit parameter.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "recursive", description = "If this parameter is set to 'true', the query is recursive and "
				+ "results for all elements in the sub-tree are returned."),
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time "
				+ "(in milliseconds since 1970) for which the data should be provided. "
				+ "This can optionally be prefixed by the name of the branch, "
				+ "followed by a colon.") })
public class ElementMetricService extends AnalysisAwareQueryBasedCachingService {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		// Cleaning and stripping a trailing slash makes 'src/' and 'src' the same key, and turns
		// the root into the empty string.
		String uniformPath = StringUtils
				.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");

		boolean recursive = query.getBooleanParameter("recursive");

		HistoryAccessOption historyAccessOption = determineHistoryOption(query);

		if (recursive) {
			MetricDirectoryIndex index = ResourceServiceUtils
					.openMetricDirectoryIndex(uniformPath,
							getProjectStorageSystem(), historyAccessOption);
			// extractSecondList drops the keys and keeps the entries in scan order.
			List<MetricDirectoryEntry> entries = index
					.getEntriesStartingWith(uniformPath).extractSecondList();

			// Returning early here is required because the schema adjustment below reads the first
			// entry and would fail on an empty list.
			if (entries.isEmpty()) {
				return serializeObjectToHttp(Collections.emptyList(), query);
			}

			// Only the first entry's value count is compared with the schema, so every entry
			// receives the same padding computed from that one length.
			adjustSchemaInEntries(entries, uniformPath);
			return serializeObjectToHttp(entries, query);
		}

		// Issue, spec item and test query metric paths are answered from their stored queries at the
		// requested timestamp, or now if none is given, and never from the metric directory.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)
				|| IssueMetricQueryUtils.isSpecItemOrTestQueryPath(uniformPath)) {
			return serializeObjectToHttp(
					IssueMetricQueryUtils
							.getIssueMetricEntry(uniformPath,
									historyAccessOption.getTimestampOrNow(),
									getProjectStorageSystem(),
									getGlobalStorageSystem(), getUser()),
					query);
		}

		// Reads the entry at the requested commit and pads it to the schema; for the root path the
		// result is never null.
		MetricDirectoryEntry entry = getDirectMetricDirectoryEntry(uniformPath,
				historyAccessOption);

		if (entry == null) {
			// if the given commit does not contain this element
			// query the metric entry from the latest commit
			MetricDirectoryEntry latestEntry = getDirectMetricDirectoryEntry(
					uniformPath, readDefaultBranchHead());
			// An element missing both at the requested commit and at the default branch head is
			// rejected with a bad request error.
			if (latestEntry == null) {
				throw new BadRequestException("Path not found: " + uniformPath);
			}
			// The element exists at head but not at the requested commit, so an empty placeholder
			// is served instead of the head's values.
			entry = createEmptyMetricDirectoryEntry(uniformPath);
		}

		removeArtificialPaths(uniformPath, entry);

		return serializeObjectToHttp(entry, query);
	}

	// The '-architectures-' child is removed only from the root entry, the empty path; entries for
	// any other path keep all their children.
	private static void removeArtificialPaths(String uniformPath,
			MetricDirectoryEntry entry) {
		if (uniformPath.isEmpty()) {
			entry.removeChild("-architectures-");
		}
	}

	/**
	 * Expands the values of all entries with default values for metrics that
	 * were added to the schema.
	 */
	private void adjustSchemaInEntries(List<MetricDirectoryEntry> entries,
			String uniformPath) throws StorageException {
		// Unlike the single-entry lookup, the schema here is read without passing the history
		// access option.
		MetricDirectorySchema schema = ResourceServiceUtils
				.getMetricDirectorySchema(uniformPath, getProjectStorageSystem());

		Object[] values = entries.get(0).getValues();
		// Padding happens only when the stored values are shorter than the schema; arrays of equal
		// or greater length are left unchanged.
		if (values.length < schema.getEntries().size()) {
			// The delta is computed once and appended to every entry in the list.
			Object[] newValues = calculateDeltaToSchema(schema, values);
			for (MetricDirectoryEntry entry : entries) {
				updateEntry(newValues, entry);
			}
		}
	}

	/**
	 * Returns the missing values to the schema length, so the values array can
	 * be concatenated with the result to conform the schema.
	 */
	private static Object[] calculateDeltaToSchema(
			MetricDirectorySchema schema, Object[] values) {
		// Callers only invoke this when values is shorter than the schema, so the size is
		// positive; e.g. a schema of 5 entries and 3 stored values gives 2 slots, filled with the
		// default values of schema entries 3 and 4.
		Object[] newValues = new Object[schema.getEntries().size()
				- values.length];
		for (int i = 0; i < newValues.length; ++i) {
			newValues[i] = schema.getEntry(values.length + i).getValueType()
					.getDefaultValue();
		}
		return newValues;
	}

	/**
	 * Expands the entry and all its children metric values with given values
	 */
	private static void updateEntry(Object[] newAdditionalValues,
			MetricDirectoryEntry entry) {
		// The defaults are appended after the existing values, so stored metrics keep their
		// positions and line up with the first schema entries.
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(),
				newAdditionalValues));
		// Child metric arrays receive the same defaults, so e.g. a child holding 3 values with a
		// delta of 2 also ends up with 5.
		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap()
				.entrySet()) {
			Object[] newValue = CollectionUtils.concatenateArrays(
					childEntry.getValue(), newAdditionalValues);
			entry.setChildMetrics(childEntry.getKey(), newValue);
		}
	}

	/**
	 * Get the {@link MetricDirectoryEntry} at the direct path of the
	 * uniformPath. For the root path, an empty entry is returned if none is
	 * stored.
	 */
	public MetricDirectoryEntry getDirectMetricDirectoryEntry(
			String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The path selects which metric directory index is opened, and the same path is then the
		// key looked up in it.
		MetricDirectoryIndex index = ResourceServiceUtils
				.openMetricDirectoryIndex(uniformPath, getProjectStorageSystem(),
						historyAccessOption);

		MetricDirectoryEntry entry = index
				.getValue(uniformPath);

		// A missing root entry becomes an empty placeholder so the root always answers, while a
		// missing non-root entry stays null for the caller's head fallback.
		if (entry == null && StringUtils.isEmpty(uniformPath)) {
			entry = createEmptyMetricDirectoryEntry(uniformPath);
		} else if (entry != null) {
			// The schema is read with an unbranched copy of the history option, while the entry
			// itself was read on the requested branch.
			MetricDirectorySchema schema = ResourceServiceUtils
					.getMetricDirectorySchema(uniformPath,
							getProjectStorageSystem(),
							historyAccessOption.cloneToUnbranchedAccessOption());

			entry = adjustSchemaEntries(schema, entry);
		}

		return entry;
	}

	// The placeholder has an empty schema and a single child named 'empty'; in both places it is
	// created it skips the schema padding.
	private static MetricDirectoryEntry createEmptyMetricDirectoryEntry(
			String uniformPath) {
		MetricDirectorySchema emptySchema = new MetricDirectorySchema();
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath,
				emptySchema);
		entry.insertOrUpdateChild(
				new MetricDirectoryEntry("empty", emptySchema));
		return entry;
	}

	/**
	 * If necessary expands the metric entries in the {@link MetricDirectoryEntry}
	 * so they match the schema.
	 */
	private static MetricDirectoryEntry adjustSchemaEntries(
			MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Object[] values = entry.getValues();

		if (values.length < schema.getEntries().size()) {
			Object[] newValues = calculateDeltaToSchema(schema, values);
			updateEntry(newValues, entry);
		}
		return entry;
	}
}
