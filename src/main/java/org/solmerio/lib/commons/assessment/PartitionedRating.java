package org.solmerio.lib.commons.assessment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assessment.external.ExternalRatingTableException;
import org.solmerio.lib.commons.assessment.external.IRatingTableFileAccessor;
import org.solmerio.lib.commons.assessment.partition.PartitioningException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The ratings of the parts of a file. A line with the tag "@partition: COLOR" (COLOR being RED,
 * YELLOW or GREEN, case ignored; the colon is optional) starts a partition with that rating, which
 * lasts up to the line before the next tag or the end of the file. Lines before the first tag form
 * an unrated partition, rated red.
 */
public class PartitionedRating {

	/** Matches the partition tag. */
	private static final Pattern PARTITION_PATTERN = Pattern.compile("@partition\\s*:?\\s*(red|yellow|green)\\b",
			Pattern.CASE_INSENSITIVE);

	/** The partitions in the order of the file. */
	private final List<RatingPartition> partitions = new ArrayList<>();

	/**
	 * Constructor. Throws a {@link PartitioningException} if the content has no partition tag. The
	 * file accessor is where ratings that refer to external rating tables read them.
	 */
	public PartitionedRating(String content, IRatingTableFileAccessor fileAccessor)
			throws PartitioningException, ExternalRatingTableException {
		String[] lines = StringUtils.splitLines(content);
		int partitionStart = 1;
		ETrafficLightColor partitionRating = ETrafficLightColor.RED;
		boolean anyTag = false;
		for (int i = 0; i < lines.length; i++) {
			Matcher matcher = PARTITION_PATTERN.matcher(lines[i]);
			if (!matcher.find()) {
				continue;
			}
			int line = i + 1;
			if (line > partitionStart) {
				partitions.add(new RatingPartition(partitionStart, line - 1, partitionRating));
			}
			partitionStart = line;
			partitionRating = ETrafficLightColor.valueOf(matcher.group(1).toUpperCase(Locale.ROOT));
			anyTag = true;
		}
		if (!anyTag) {
			throw new PartitioningException("No partition tag found in " + fileAccessor.getFilePath());
		}
		partitions.add(new RatingPartition(partitionStart, lines.length, partitionRating));
	}

	/** Returns the partitions in the order of the file. */
	public List<RatingPartition> getPartitions() {
		return partitions;
	}
}
