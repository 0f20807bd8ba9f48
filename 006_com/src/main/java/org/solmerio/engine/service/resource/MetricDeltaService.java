package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.issue.IssueMetricQueryUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Provides a metric delta (i.e. the changes in metric values) for a given
 * uniform path and time range.
 */
@ASolmeRioService(id = "metric-delta", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Provides a metric delta (i.e. the changes in metric values) for a given uniform path and time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArrayList<MetricDeltaValue>", description = "Returns a list of metric delta values. This list may contain null entries "
		+ "for metrics for which no meaningful delta can be determined")
public class MetricDeltaService extends TimeRangeResourceServiceBase {

	/** Empty assessment instance */
	private static final Assessment EMPTY_ASSESSMENT = new Assessment();

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException,
			BadRequestException {

		// The schema is read once at the end commit's timestamp and used for both entries, so
		// value positions line up between start and end.
		MetricDirectorySchema schema = getMetricDirectorySchema(uniformPath,
				end);

		MetricDirectoryEntry startMetrics = getMetricsAtCommit(uniformPath,
				start, schema);
		MetricDirectoryEntry endMetrics = getMetricsAtCommit(uniformPath, end,
				schema);

		// The end entry is passed before the start entry to match the parameter order of
		// determineDelta; swapping them flips the sign of every numeric and assessment delta.
		return determineDelta(schema, endMetrics, startMetrics);
	}

	/**
	 * Returns the metrics for a commit. The returned values may be {@code null}
	 */
	private MetricDirectoryEntry getMetricsAtCommit(String uniformPath,
			CommitDescriptor commit, MetricDirectorySchema schema)
			throws StorageException, BadRequestException {
		// Issue metric paths are not read from the metric directory index but built from issue
		// data at the commit's timestamp only, so the branch is not considered for them.
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return IssueMetricQueryUtils.getIssueMetricEntry(uniformPath,
					commit.getTimestamp(), getProjectStorageSystem(),
					getGlobalStorageSystem(), getUser());
		}

		MetricDirectoryIndex metricDirectoryIndex = openIndex(commit, uniformPath);

		MetricDirectoryEntry metrics = metricDirectoryIndex
				.getValue(uniformPath);

		// A path without a stored entry gets an entry built from the schema, so determineDelta
		// always receives an entry and never has to handle a null one.
		if (metrics == null) {
			metrics = new MetricDirectoryEntry(uniformPath, schema);
		}
		return metrics;
	}

	/** Determines the differences in metric values */
	private static ArrayList<MetricDeltaValue> determineDelta(
			MetricDirectorySchema schema, MetricDirectoryEntry endMetrics,
			MetricDirectoryEntry startMetrics) {
		ArrayList<MetricDeltaValue> result = new ArrayList<MetricDeltaValue>();

		Object[] startValues = startMetrics.getValues();
		Object[] endValues = endMetrics.getValues();

		// The result holds one value per start position, in schema order, so callers match deltas
		// to metrics by index. The end entry must have at least as many values as the start entry.
		for (int i = 0; i < startValues.length; i++) {
			Object value1 = startValues[i];
			Object value2 = endValues[i];

			switch (schema.getEntry(i).getValueType()) {
			case NUMERIC:
				processNumericDelta(value1, value2, result);
				break;

			case ASSESSMENT:
				processAssessmentDelta(value1, value2, result);
				break;

			// For timestamps, the diff is the later of the two values, not a difference. A null
			// counts as 0. For example, start 1000 and end 2500 give diff 2500 and current 2500,
			// while start 1000 and end null give diff 1000 and current 0.
			case TIMESTAMP:
				Long maxDiff = Math.max(
						getValueNullSafe((Long) value2, 0L),
						getValueNullSafe((Long) value1, 0L));
				result.add(new MetricDeltaValue(maxDiff, getValueNullSafe(
						(Long) value2, 0L)));
				break;

			// all other value types get no delta
			default:
				// A placeholder with a null diff keeps the positions aligned with the schema.
				result.add(new MetricDeltaValue(null));
			}

		}
		return result;
	}

	/** Add a numerical delta if possible */
	private static void processNumericDelta(Object value1, Object value2,
			ArrayList<MetricDeltaValue> result) {
		// A missing value counts as 0.0. For example, start null and end 5.0 give diff 5.0, while
		// start 3.0 and end 1.0 give diff -2.0.
		Double diff = getValueNullSafe((Double) value2, 0.0)
				- getValueNullSafe((Double) value1, 0.0);
		result.add(new MetricDeltaValue(diff, getValueNullSafe((Double) value2,
				0.0)));
	}

	/** Add an assessment delta based on the frequencies of color values */
	private static void processAssessmentDelta(Object value1, Object value2,
			ArrayList<MetricDeltaValue> result) {
		// A missing assessment is replaced by the shared EMPTY_ASSESSMENT instance, which is only
		// read here and never changed.
		Assessment assessment1 = getValueNullSafe((Assessment) value1,
				EMPTY_ASSESSMENT);
		Assessment assessment2 = getValueNullSafe((Assessment) value2,
				EMPTY_ASSESSMENT);

		AssessmentDelta delta = new AssessmentDelta();
		// Every color is written, so both arrays are fully set. For example, RED going from 2 to 5
		// gives delta 3 and current value 5.
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			delta.setDelta(
					color,
					assessment2.getColorFrequency(color)
							- assessment1.getColorFrequency(color));
			delta.setCurrentValue(color, assessment2.getColorFrequency(color));
		}
		result.add(new MetricDeltaValue(delta));
	}

	/** Returns the metric directory schema in a safe way */
	private MetricDirectorySchema getMetricDirectorySchema(String uniformPath,
			CommitDescriptor commit) throws StorageException {
		// The schema is read unbranched at the timestamp, while openIndex also uses the commit's
		// branch.
		return ResourceServiceUtils.getMetricDirectorySchema(uniformPath,
				getProjectStorageSystem(),
				HistoryAccessOption.readTimestampUnbranched(commit
						.getTimestamp()));
	}

	/** Returns {@code value} or {@code valueIfNull} if {@code value} is null */
	private static <T> T getValueNullSafe(T value, T valueIfNull) {
		if (value != null) {
			return value;
		}
		return valueIfNull;
	}

	/** Opens the metric directory index at a certain {@link CommitDescriptor} */
	private MetricDirectoryIndex openIndex(CommitDescriptor commit,
			String uniformPath) throws StorageException {
		// Unlike the schema lookup, this read respects the commit's branch.
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(
				commit.getBranchName(), commit.getTimestamp());

		return ResourceServiceUtils.openMetricDirectoryIndex(uniformPath,
				getProjectStorageSystem(), historyAccess);
	}

	/**
	 * Represents a metric delta with the {@link #diff} between two
	 * {@link CommitDescriptor}s and the {@link #currentValue}.
	 */
	@ExportToJavaScript
	public static class MetricDeltaValue implements Serializable {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/** Delta value between two {@link CommitDescriptor}s */
		@JsonProperty("diff")
		private final Object diff;

		/** Value at the newest {@link CommitDescriptor} */
		@JsonProperty("currentvalue")
		private final Object currentValue;

		/** Constructor */
		public MetricDeltaValue(Object diff, Object currentValue) {
			this.diff = diff;
			this.currentValue = currentValue;
		}

		/** Constructor {@code currentValue is null} */
		public MetricDeltaValue(Object diff) {
			this(diff, null);
		}

		/** {@link #currentValue} */
		public Object getCurrentValue() {
			return currentValue;
		}

		/** {@link #diff} */
		public Object getDiff() {
			return diff;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			// Only the diff is printed; the current value is left out.
			return "diff: " + diff;
		}
	}

	/**
	 * Represents assessment {@link #deltas} as well as the
	 * {@link #currentValues}
	 */
	public static class AssessmentDelta implements Serializable {

		/** Serial version UID */
		private static final long serialVersionUID = 1L;

		/** The current delta */
		@JsonProperty("deltas")
		private final int[] deltas = new int[ETrafficLightColor.values().length];

		/** The current value */
		@JsonProperty("currentvalues")
		private final int[] currentValues = new int[ETrafficLightColor.values().length];

		/** Set a delta for the associated color */
		public void setDelta(ETrafficLightColor color, int delta) {
			// Arrays are indexed by ordinal and sized by ETrafficLightColor.values().length, so
			// every color has a slot.
			deltas[color.ordinal()] = delta;
		}

		/** Set the current Value for the assiociated color */
		public void setCurrentValue(ETrafficLightColor color, int currentValue) {
			this.currentValues[color.ordinal()] = currentValue;
		}
	}
}
