package com.melnevo.index.project;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/**
 * Stores the definitions of user-defined external metrics, identified by their metric id. The definitions are kept
 * as one JSON list, in the order in which they were added.
 */
@Index(name = ExternalMetricsDescriptionIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class ExternalMetricsDescriptionIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "external-metrics-descriptions";

	/** The key of the metric definitions. */
	private static final byte[] METRICS_KEY = "metrics".getBytes(StandardCharsets.UTF_8);

	/** Constructor. */
	public ExternalMetricsDescriptionIndex(IStore store) {
		super(store);
	}

	/** Stores the given metric definitions, replacing stored definitions with the same metric id. */
	public void putMetrics(List<MetricSchemaChangeEntry> metrics) throws StorageException {
		Map<String, MetricSchemaChangeEntry> metricsById = new LinkedHashMap<>();
		for (MetricSchemaChangeEntry metric : getAllMetrics()) {
			metricsById.put(metric.getMetricId(), metric);
		}
		for (MetricSchemaChangeEntry metric : metrics) {
			metricsById.put(metric.getMetricId(), metric);
		}
		String json = JsonUtils.serializeToJSON(new ArrayList<>(metricsById.values()));
		store.put(METRICS_KEY, json.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns all metric definitions. */
	public List<MetricSchemaChangeEntry> getAllMetrics() throws StorageException {
		byte[] value = store.get(METRICS_KEY);
		if (value == null) {
			return new ArrayList<>();
		}
		try {
			return new ArrayList<>(Arrays.asList(JsonUtils
					.deserializeFromJson(new String(value, StandardCharsets.UTF_8), MetricSchemaChangeEntry[].class)));
		} catch (JsonSerializationException e) {
			throw new StorageException("Stored external metric definitions are corrupt: " + e.getMessage(), e);
		}
	}
}
