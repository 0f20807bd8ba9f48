package com.melnevo.index.baseline;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves the baseline of service queries. A baseline is given either by the
 * name of a baseline stored in the {@link BaselineIndex} or by a timestamp (ms),
 * optionally prefixed by a branch name and a colon.
 */
public class BaseliningUtils {

	/** Name of the query parameter holding the baseline. */
	public static final String BASELINE_PARAMETER = "baseline";

	/** The value returned if the query has no baseline. */
	public static final long NO_BASELINE = -1L;

	/**
	 * Returns the timestamp of the baseline given in the query, or
	 * {@link #NO_BASELINE} (-1) if the query has no (or an empty) baseline
	 * parameter. A stored baseline of that name takes precedence over reading the
	 * value as a timestamp.
	 *
	 * @throws BadRequestException if the value is neither the name of a stored
	 *                             baseline nor a timestamp
	 */
	public static long getBaselineTimestamp(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, BadRequestException {
		String baseline = query.getStringParameter(BASELINE_PARAMETER);
		if (StringUtils.isEmpty(baseline)) {
			return NO_BASELINE;
		}

		BaselineInfo baselineInfo = projectStorageSystem.openProjectIndex(BaselineIndex.class, null)
				.getValue(baseline);
		if (baselineInfo != null) {
			return baselineInfo.getTimestamp();
		}

		// "branch:timestamp" or a plain timestamp
		String timestampPart = baseline.substring(baseline.lastIndexOf(':') + 1);
		try {
			return Long.parseLong(timestampPart.trim());
		} catch (NumberFormatException e) {
			throw new BadRequestException("Unknown baseline: " + baseline, e);
		}
	}
}
