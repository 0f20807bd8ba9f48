package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.external.metrics.ExternalMetricsSynchronizer;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.resource.metrics.IndexMetricSource;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Setup class for custom external metrics.
 */
public class CustomExternalMetricsConfiguration extends ToolConfigurationBase {

	/** Category is displayed in metric directory plugin */
	public static final String CUSTOM_EXTERNAL_METRICS_CATEGORY = "Custom External Metrics";

	/** Folder name of custom external metric file */
	public static final String CUSTOM_METRICS_FOLDER = "custom-external-metrics";

	/** Path to the custom external metric file */
	public static final String CUSTOM_METRICS_FILE = CUSTOM_METRICS_FOLDER + "/metric-entries.json";

	/** Name of the Quality Indicator */
	public static final String CUSTOM_METRICS_QUALITY_INDICATOR ="Custom Metrics";

	/** Metric entries that are defined for the current Melnevo instance. */
	private final List<MetricSchemaChangeEntry> entries;

	/**
	 * Index for external metrics descriptions.
	 */
	private final ExternalMetricsDescriptionIndex metricsDescriptionIndex;

	/** Descriptor registered for each metric entry. */
	private final Map<MetricSchemaChangeEntry, MetricDescriptor> descriptorsByEntry = new IdentityHashMap<>();

	/**
	 * Create a new external metric configuration in the given Melnevo
	 * instance. The metric entries are loaded from the external metrics
	 * description index.
	 */
	public CustomExternalMetricsConfiguration(SchemaAwareStorageSystem globalStorageSystem)
			throws ProjectConfigurationException {
		// The third argument is passed as null and stays as it is.
		super(EAnalysisTool.CUSTOM_METRICS, CUSTOM_EXTERNAL_METRICS_CATEGORY, null);
		try {
			metricsDescriptionIndex = globalStorageSystem.openGlobalIndex(ExternalMetricsDescriptionIndex.class,
					null);
			// Entries are read from the index once here; registerQualityIndicators and
			// configureProject both work from this stored list and do not read the index again.
			entries = getCustomExternalMetrics();
		} catch (SolmeRioException e) {
			// Wrapping the error means the constructor only has to declare
			// ProjectConfigurationException.
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Returns all custom external metric entries stored in the external metrics description index.
	 *
	 * @throws SolmeRioException Throws if the metrics cannot be loaded from the index.
	 */
	public List<MetricSchemaChangeEntry> getCustomExternalMetrics() throws SolmeRioException {
		return metricsDescriptionIndex.getAllMetrics();
	}

	/**
	 * Validates if the given metrics are valid metrics for the
	 * synchronization process.
	 */
	public static void validateCustomExternalMetrics(List<MetricSchemaChangeEntry> metricEntries) {
		// A set collapses repeated messages, so an id that occurs three times is reported only
		// once.
		Set<String> errorMessages = new HashSet<>(0);

		// Both checks run before anything is thrown, so every problem is reported in one
		// exception.
		errorMessages.addAll(validateUniqueMetricIds(metricEntries));
		errorMessages.addAll(validateUniqueMetricDefinitionNamesInGroups(metricEntries));

		if (!errorMessages.isEmpty()) {
			// The messages come from a HashSet, so the order of the lines is not defined.
			throw new IllegalArgumentException("Invalid external metric descriptions:\n" + String.join("\n", errorMessages));
		}
	}

	/**
	 * Ensures that no metric definition names collide within a metric analysis group.
	 */
	protected static Set<String> validateUniqueMetricDefinitionNamesInGroups(List<MetricSchemaChangeEntry> metricEntries) {
		Set<String> errorMessages = new HashSet<>(0);
		Map<String, Set<String>> metricDefinitionNames = new HashMap<>();
		for (MetricSchemaChangeEntry metricEntry: metricEntries) {
			// Names are tracked per analysis group, so the same name in two different groups is
			// accepted.
			String analysisGroupName = metricEntry.getAnalysisGroup();

			metricDefinitionNames.putIfAbsent(analysisGroupName, new HashSet<>());
			Set<String> namesInAnalysisGroup = metricDefinitionNames.get(analysisGroupName);

			String metricDirectoryEntryName = metricEntry.getMetricDirectoryEntry().getName();
			// The first entry with a name is kept, and every later entry with that name produces
			// the same message.
			if (namesInAnalysisGroup.contains(metricDirectoryEntryName)) {
				errorMessages.add("Metric name \"" + metricDirectoryEntryName +
					"\" is not unique in analysis group \"" + analysisGroupName + "\".");
			} else {
				namesInAnalysisGroup.add(metricDirectoryEntryName);
			}
		}
		return errorMessages;
	}

	/**
	 * Ensures that no metric ids collide.
	 */
	protected static Set<String> validateUniqueMetricIds(List<MetricSchemaChangeEntry> metricEntries) {
		Set<String> errorMessages = new HashSet<>(0);
		Set<String> uniqueMetricIds = new HashSet<>();

		for (MetricSchemaChangeEntry metricEntry: metricEntries) {
			// The first occurrence of an id is accepted and later ones are reported; an empty list
			// gives no messages.
			if (uniqueMetricIds.contains(metricEntry.getMetricId())) {
				errorMessages.add("Metric id \"" + metricEntry.getMetricId() + "\" is not unique.");
			} else {
				uniqueMetricIds.add(metricEntry.getMetricId());
			}
		}
		return errorMessages;
	}


	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Nothing is registered unless custom metrics are among the selected tools.
		if(!tools.contains(EAnalysisTool.CUSTOM_METRICS)) {
			return;
		}

		// Collectors.groupingBy throws NullPointerException if any entry has a null analysis
		// group.
		Map<String, List<MetricSchemaChangeEntry>> byGroupMap = entries.stream()
				.collect(Collectors.groupingBy(MetricSchemaChangeEntry::getAnalysisGroup));

		QualityIndicatorTemplate qualityIndicator = template.getOrCreateQualityIndicatorTemplate(CUSTOM_METRICS_QUALITY_INDICATOR);

		for(Map.Entry<String, List<MetricSchemaChangeEntry>> mapEntry : byGroupMap.entrySet()) {
			String groupName = mapEntry.getKey();
			AnalysisGroupDescriptor groupDescriptor = getGroup(groupName);
			for (MetricSchemaChangeEntry metricSchemaChangeEntry : mapEntry.getValue()) {
				// The descriptor name is the directory entry name; the descriptor is stored per
				// entry so configureProject can look up whether the metric is enabled.
				MetricDescriptor descriptor = new MetricDescriptor(metricSchemaChangeEntry.getMetricDirectoryEntry().getName(),
						metricSchemaChangeEntry.getMetricDirectoryEntry().getDescription());
				addMetricDescriptor(descriptor);
				descriptorsByEntry.put(metricSchemaChangeEntry, descriptor);
				groupDescriptor.add(descriptor);
			}

			// A group is registered only after all of its metrics have been added to it.
			template.registerAnalysisGroup(groupDescriptor);
			qualityIndicator.addGroup(groupDescriptor);

		}
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		MetricSchemaProxy schema = proxy.getCodeMetricSchema();
		// Descriptors are grouped by name across all groups, so two groups that use the same
		// metric name share one key here.
		Map<String, List<MetricDescriptor>> metricsByName = getProvidedMetrics().stream()
				.collect(Collectors.groupingBy(ConfigurationItemBase::getName));
		for (MetricSchemaChangeEntry metricSchemaChangeEntry : entries) {
			// The descriptor registered for this entry decides whether the metric is
			// enabled; disabled metrics are left out of the schema.
			MetricDescriptor entryDescriptor = descriptorsByEntry.get(metricSchemaChangeEntry);
			if (entryDescriptor == null) {
				entryDescriptor = metricsByName.get(metricSchemaChangeEntry.getMetricDirectoryEntry().getName()).get(0);
			}
			if (!entryDescriptor.isMetricEnabled()) {
				continue;
			}

			MetricDirectorySchemaEntry directoryEntry = metricSchemaChangeEntry.getMetricDirectoryEntry();

			// The metric id is both the schema key and the source that the values are read from.
			schema.addMetric(metricSchemaChangeEntry.getMetricId(),
					new IndexMetricSource(metricSchemaChangeEntry.getMetricId()), directoryEntry.getName(),
					directoryEntry.getDescription(), directoryEntry.getValueType(),
					directoryEntry.getAggregation(),
					CollectionUtils.toArray(directoryEntry.getProperties(), EMetricProperty.class));
		}

		// The synchronizer trigger is created even when every metric is disabled or the entry list
		// is empty.
		proxy.createTrigger(new TriggerBuilder(ExternalMetricsSynchronizer.class,
				ETriggerConcurrency.PARALLEL)
						.setCost(ETriggerCost.CHEAP));
	}

}
