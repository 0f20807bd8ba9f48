/*
 * Keeps the "rating" partition of the metrics index in step with the content delta. Entries of
 * deleted files are removed first, then an Assessment is built for each added or changed file and
 * all of them are written in one setValues call. A rating stored in the file text wins for the
 * whole file. Otherwise partitioned rating weights each partition's color by its line count, and
 * partitioning or rating-table errors mark the whole file red. ElementResolver gives the
 * partitioned rating the file's uniform path.
 */
package org.solmerio.engine.index.metrics;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.assessment.PartitionedRating;
import org.solmerio.lib.commons.assessment.Rating;
import org.solmerio.lib.commons.assessment.RatingPartition;
import org.solmerio.lib.commons.assessment.external.ExternalRatingTableException;
import org.solmerio.lib.commons.assessment.external.IRatingTableFileAccessor;
import org.solmerio.lib.commons.assessment.partition.PartitioningException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Processor for synchronizing the SolmeRio rating metric index.
 */
@ASolmeRioProcessor(description = "Synchronizes the SolmeRio rating metric")
public class SolmeRioRatingSynchronizer extends ContentIndexInputProcessorBase {

	/** Name for index partition where rating results are stored. */
	private static final String METRIC_INDEX_PARTITION = "rating";

	/** The metric index. */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index.", optional = false)
	public MetricsIndex metricsIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {

		// delete the metrics of all deleted files
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(),
				METRIC_INDEX_PARTITION);

		// Results are gathered here so the index is written once, after every file has been
		// assessed.
		PairList<String, Assessment> values = new PairList<String, Assessment>();
		List<String> addedOrChangedKeys = contentDelta
				.getAddedOrChangedKeysAsStrings();
		// The loop below pairs keys and elements by position, so this list must match
		// addedOrChangedKeys in order and length.
		List<TokenElementInfo> tokenElements = contentIndex
				.getValues(addedOrChangedKeys);

		for (int i = 0; i < addedOrChangedKeys.size(); i++) {
			TokenElementInfo tokenElement = tokenElements.get(i);
			values.add(
					addedOrChangedKeys.get(i),
					determineAssessment(tokenElement.getText(), tokenElement));
		}

		metricsIndex.setValues(values, METRIC_INDEX_PARTITION);
		// The processor's work is done through the index side effects, so there is no result
		// object.
		return null;
	}

	/**
	 * Determines the {@link Assessment} of the file based on its content.
	 */
	public static Assessment determineAssessment(final String content,
			TokenElementInfo element) {
		Rating rating = new Rating(content);
		// A stored rating takes precedence over partitions and covers every line of the file.
		if (rating.getStoredRating() != null) {
			return singleFileAssessment(content, rating.getRating());
		}

		try {
			// Only the two checked exceptions are caught, so an UnsupportedOperationException from
			// ElementResolver.getRelativeFileContent propagates to the caller.
			return partitionedAssessment(content, element);
		} catch (PartitioningException e) {
			// On failure the whole file is counted red, weighted by its full line count.
			return singleFileAssessment(content, ETrafficLightColor.RED);
		} catch (ExternalRatingTableException e) {
			return singleFileAssessment(content, ETrafficLightColor.RED);
		}

	}

	/** Creates a partitioned assessment */
	private static Assessment partitionedAssessment(final String content,
			TokenElementInfo element) throws PartitioningException,
			ExternalRatingTableException {
		Assessment assessment = new Assessment();
		PartitionedRating partitionedRating = new PartitionedRating(content,
				new ElementResolver(element));
		for (RatingPartition partition : partitionedRating.getPartitions()) {
			int length = partition.getEndLine() - partition.getStartLine() + 1;
			assessment.add(partition.getRating(), length);
		}
		return assessment;
	}

	/** Creates an assessment where the whole file gets a single rating. */
	private static Assessment singleFileAssessment(final String content,
			ETrafficLightColor color) {
		Assessment assessment = new Assessment();
		// The weight is the number of lines from splitLinesAsList, so a three-line text adds the
		// color with weight 3.
		assessment.add(color, StringUtils.splitLinesAsList(content).size());
		return assessment;
	}

	/**
	 * Element resolver class to provide file paths etc when determining
	 * partitioned ratings
	 */
	private static class ElementResolver implements IRatingTableFileAccessor {

		/** The element */
		private final TokenElementInfo element;

		/** Generates a new {@link ElementResolver} for the given element */
		public ElementResolver(TokenElementInfo element) {
			this.element = element;
		}

		/** {@inheritDoc} */
		@Override
		public String getFilePath() {
			// The rating table lookup sees the element's uniform path as the file path.
			return element.getUniformPath();
		}

		/** {@inheritDoc} */
		@Override
		public String getRelativeFileContent(String relativePath) {
			// This accessor cannot read other files, so any rating that asks for relative content
			// fails here.
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		@Override
		public void setRelativeFileContent(String relativePath, String content) {
			// ignore here
		}
	}
}
