/*
 * Builds the path listings and metric assessments behind a metric table. collectAllSubPaths reads
 * either the issue metric index or a container index to get a descriptor for the root and one for
 * each direct child. It then flags each descriptor as content-excluded or not, using the extended
 * resource type index, and drops architecture entries when the top level is listed. The other
 * static methods load a named threshold configuration for the requested point in time and turn one
 * metric value into an assessment. That assessment is either unrated with a placeholder threshold
 * or rated against the best-matching threshold of a configuration. No state is kept between calls;
 * each method works only on its arguments and the indexes it opens.
 */
package com.melnevo.service.metrics.table;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for maintaining the paths in the metric table service and
 * retrieving meta information for these paths.
 */
public class MetricTableServiceUtils {

	/**
	 * Returns descriptors for the given path and its child paths together with
	 * their resource type information and whether their content is excluded.
	 * For an empty root path, architecture paths are filtered out.
	 */
	public static List<SinglePathDescriptor> collectAllSubPaths(String rootPath,
			HistoryAccessOption historyAccess, SchemaAwareStorageSystem storageSystem) throws StorageException {
		// The root is added first and its children after it, and later loops pair these
		// descriptors with extended resource results by list index, so the order must not change
		// between the two steps.
		List<SinglePathDescriptor> pathDescriptors = new ArrayList<>();

		// Issue metric paths take their root and children from the issue metric index, and they
		// are not stripped of a trailing separator; all other paths go through the container index
		// opened for the requested history point.
		if (IssueMetricIndex.isIssueMetricPath(rootPath)) {
			populateDescriptorsForIssueMetricPath(pathDescriptors, storageSystem, rootPath);
		} else {
			// Dropping one trailing separator makes the root match the key used for the container
			// lookups, and it keeps the root usable as the prefix that is stripped from child
			// paths.
			rootPath = StringUtils.stripSuffix(rootPath, UniformPathUtils.SEPARATOR);

			ContainerIndex containerIndex = ResourceServiceUtils
					.openContainerIndex(rootPath, storageSystem, historyAccess);

			// add the info about the root itself
			pathDescriptors.add(new SinglePathDescriptor(rootPath, "", containerIndex.getResourceType(rootPath)));

			// A root without a container entry yields a list holding only the root's own
			// descriptor.
			ContainerInfo rootInfo = containerIndex.getValue(rootPath);
			if (rootInfo != null) {
				collectChildPaths(rootPath, pathDescriptors, containerIndex, rootInfo);
			}
		}

		// These paths are built in descriptor order, so entry i of the returned extended info list
		// belongs to descriptor i.
		List<String> uniformPaths = CollectionUtils
				.map(pathDescriptors, pathDescriptor -> pathDescriptor.getUniformPath());
		List<EnumSet<EExtendedResourceType>> additionalResourceInfos = getExtendedResourceInfos(storageSystem,
				uniformPaths, historyAccess);

		for (int i = 0; i < uniformPaths.size(); i++) {
			// A null entry means there is no extended information for that path, and the path
			// counts as not excluded.
			boolean isContentExcluded = (additionalResourceInfos.get(i) != null) && additionalResourceInfos.get(i)
					.contains(EExtendedResourceType.CONTENT_EXCLUDED);
			pathDescriptors.get(i).setIsContentExcluded(isContentExcluded);
		}

		// Filtering runs only after the exclusion flags are set, so removing entries cannot shift
		// the index pairing used above.
		return filterArchitecturePathsIfRoot(rootPath, pathDescriptors);
	}

	/**
	 * Adds descriptors for the given issue metric path and its children, read
	 * from the {@link IssueMetricIndex}.
	 */
	private static void populateDescriptorsForIssueMetricPath(List<SinglePathDescriptor> pathDescriptors,
			SchemaAwareStorageSystem storageSystem, String rootPath) throws StorageException {

		// Opened with a null history option; historyAccess is not passed to this index, unlike the
		// container and extended resource indexes.
		IssueMetricIndex index = storageSystem.openProjectIndex(IssueMetricIndex.class, null);
		pathDescriptors.add(new SinglePathDescriptor(rootPath, "", index.getResourceTypeForPath(rootPath)));
		// Each entry of the returned map becomes one descriptor, with the map key as the child
		// part and the root as the prefix.
		index.getChildResourceTypesForPath(rootPath, false)
			.forEach((childPath, resourceType) -> pathDescriptors.add(new SinglePathDescriptor(rootPath,
							childPath, resourceType)));
	}

	/**
	 * This method removes the sub-paths of the "architectures" directory and
	 * architecture files from the path descriptors if the root path was empty.
	 *
	 * @param rootPath
	 *            The path of which the children are being listed in the UI.
	 * @param pathDescriptors
	 *            The list of children to the root path.
	 */
	private static List<SinglePathDescriptor> filterArchitecturePathsIfRoot(String rootPath,
			List<SinglePathDescriptor> pathDescriptors) {
		// Only a null or empty root triggers filtering; for any other root the list is returned
		// unchanged.
		if (org.eclipse.jgit.util.StringUtils.isEmptyOrNull(rootPath)) {
			return CollectionUtils.filter(pathDescriptors, pathDescriptor -> {
				// A descriptor is kept unless its uniform path starts with "-architectures-" or it
				// is a file ending in ".architecture". For example, "-architectures-x" is removed,
				// but a directory named "a.architecture" is kept.
				return !pathDescriptor.getUniformPath().startsWith("-architectures-") && !(
						pathDescriptor.getResourceType() == EResourceType.FILE && pathDescriptor.getUniformPath()
								.endsWith(".architecture"));
			});
		}
		return pathDescriptors;
	}

	/** Adds the direct child paths of the root to the list of sub-paths. */
	private static void collectChildPaths(String rootPath, List<SinglePathDescriptor> pathDescriptors,
			ContainerIndex containerIndex, ContainerInfo rootInfo) throws StorageException {
		// The children are copied into a list so that index i refers to the same child in
		// childPaths, childInfos, relativePaths and the resource type results.
		ArrayList<String> childPaths = new ArrayList<>(rootInfo.getChildren());
		// An info may be null; determineRelativePath then keeps the child's plain path.
		List<ContainerInfo> childInfos = containerIndex.getValues(childPaths);
		List<String> relativePaths = new ArrayList<>();
		for (int i = 0; i < childPaths.size(); i++) {
			relativePaths.add(determineRelativePath(rootPath, childPaths.get(i), childInfos.get(i)));
		}
		// Each relative path is joined to the root again, so the resource type is looked up for
		// the possibly collapsed path that will be shown, not for the direct child.
		PairList<String, EResourceType> pathsAndResourceTypes = containerIndex
				.getResourceTypes(CollectionUtils.map(relativePaths, relativePath -> UniformPathUtils
						.concatenate(rootPath, relativePath)));

		// This loop counts over the resource type results but reads relativePaths at the same
		// index, so both must have the same length and order.
		for (int i = 0; i < pathsAndResourceTypes.size(); i++) {
			pathDescriptors.add(
					new SinglePathDescriptor(rootPath, relativePaths.get(i), pathsAndResourceTypes.getSecond(i)));
		}
	}

	/** Obtains the relative path of a uniform path given a path prefix. */
	private static String determineRelativePath(String pathPrefix, String uniformPath, ContainerInfo containerInfo) {
		// A child that has a deepest relative path with more than one child is collapsed down to
		// that level. For example, with root "src" and child "src/main" whose deepest such path is
		// "java/com", fullPath becomes "src/main/java/com" (the separator written as /).
		// Architecture files are never collapsed.
		String fullPath = uniformPath;
		if (!uniformPath.endsWith(".architecture") && containerInfo != null && !StringUtils
				.isEmpty(containerInfo.getDeepestRelativePathWithMoreThanOneChild())) {
			fullPath = containerInfo.getUniformPath() + UniformPathUtils.SEPARATOR + containerInfo
					.getDeepestRelativePathWithMoreThanOneChild();
		}

		// The root prefix is removed first, then one leading separator, which turns
		// "src/main/java/com" under root "src" into "main/java/com".
		return StringUtils
				.stripPrefix(StringUtils.stripPrefix(fullPath, pathPrefix), UniformPathUtils.SEPARATOR);
	}

	/**
	 * Returns the {@link EExtendedResourceType} for the resources at the given uniform
	 * paths in the given storage system.
	 */
	public static List<EnumSet<EExtendedResourceType>> getExtendedResourceInfos(SchemaAwareStorageSystem storageSystem,
			List<String> uniformPaths, HistoryAccessOption historyAccessOption) throws StorageException {
		// The history option is passed through, so the exclusion flags match the same point in
		// time as the listed paths.
		ExtendedResourceTypeIndex extendedResourceIndex = storageSystem
				.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption);
		return extendedResourceIndex.getAllResourceTypes(uniformPaths);
	}

	/** Loads a {@link MetricThresholdConfiguration}. */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String project,
			String thresholdConfigurationName, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem projectStorage, SchemaAwareStorageSystem globalStorage)
					throws StorageException, BadRequestException {

		// The configuration is loaded as it was at the requested timestamp, or at the current time
		// when none is given.
		Date date = new Date(historyAccessOption.getTimestampOrNow());
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.loadThresholdConfiguration(thresholdConfigurationName, true, project, projectStorage,
						globalStorage, date, true);

		// A null result means no configuration of that name exists; it is reported to the client
		// as a bad request.
		if (thresholdConfiguration == null) {
			throw new BadRequestException("Threshold Configuration '" + thresholdConfigurationName + "' doesn't exist.");
		}

		return thresholdConfiguration;
	}

	/**
	 * Calculate the metric value for the given resource without using the
	 * {@link MetricThresholdConfiguration} that was possibly used during
	 * analysis.
	 */
	public static MetricAssessment getDefaultMetricAssessment(String uniformPath, MetricDirectorySchema schema,
			String metricName, MetricDirectoryIndex metricDirectoryIndex, Date evaluationDate)
					throws StorageException, BadRequestException {

		// A position of -1 means the schema does not contain the metric.
		int valuePosition = schema.getValuePosition(metricName);
		if (valuePosition == -1) {
			throw new BadRequestException("Metric \"" + metricName + "\" not known or configured for project.");
		}
		MetricDirectoryEntry metricEntry = metricDirectoryIndex.getValue(uniformPath);
		MetricDirectorySchemaEntry entry = schema.getEntry(valuePosition);
		// The value starts as the type's default so that a path without a metric entry still gets
		// a value; metricEntryAvailable records whether stored data was found.
		Object value = entry.getValueType().getDefaultValue();
		boolean metricEntryAvailable = false;
		if (metricEntry != null) {
			value = metricEntry.getValueOrDefault(valuePosition, value);
			metricEntryAvailable = true;
		}

		// The result is deliberately unrated: UNKNOWN color, NA trend, "-" as its text, and a
		// threshold for the bare metric name with both bounds 0.0 at the evaluation date.
		return new MetricAssessment(entry, MetricValueBase.createWithRawValue(entry, value),
				ETrafficLightColor.UNKNOWN, ETrend.NA, "-", new EvaluatedMetricThreshold(
						new MetricThreshold(metricName), evaluationDate, 0.0, 0.0), metricEntryAvailable);
	}

	/**
	 * Returns the {@link MetricAssessment} with assessment results regarding the given metric, assessed
	 * on the given {@link MetricThresholdConfiguration}.
	 */
	public static Optional<MetricAssessment> getMetricAssessmentFromThresholdConfiguration(String uniformPath,
			HistoryAccessOption historyAccessOption, MetricThresholdConfiguration thresholdConfiguration,
			String metricName, MetricAssessmentComputation assessmentComputation, ILogger logger)
					throws StorageException {

		try {
			// The configuration's best-matching threshold for this metric and path is looked up
			// first; the assessment is computed only when one is found.
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils
					.findBestMatchingThresholdInConfiguration(thresholdConfiguration, metricName, uniformPath);

			// No matching threshold, or a configuration or bad-request error, gives an empty
			// Optional; those errors are logged, not rethrown, while a StorageException still
			// propagates.
			if (thresholdIdentifier.isPresent()) {
				return assessmentComputation
						.computeSingleAssessment(uniformPath, thresholdIdentifier.get(), historyAccessOption);
			}
		} catch (MetricThresholdConfigurationException e) {
			logger.error("Error during search for best threshold: " + e.getMessage(), e);
		} catch (BadRequestException e) {
			logger.error("Evaluation of threshold failed: " + e.getMessage(), e);
		}

		return Optional.empty();
	}

}
