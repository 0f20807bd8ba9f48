package com.melnevo.index.repository.git.gerrit.data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Subset of Gerrit's ChangeInfo that is required to identify review-related commits.
 * 
 * See
 *      <a href=" https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#change-info">ChangeInfo</a>
 *      on Gerrit server.
 */
public class ChangeInfo {

	/**
	 * Gerrit's date time format (includes nanosecond part, which is not present in ISO, so require suitable
	 * {@link DateTimeFormatter}).
	 */
	public static final String GERRIT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.nnnnnnnnn";

	/** Formatter for {@link #GERRIT_TIMESTAMP_FORMAT}. */
	public static final DateTimeFormatter GERRIT_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(
			GERRIT_TIMESTAMP_FORMAT);

	/**
	 * ID which looks like <project>~<change number>. May be URL-encoded, so we have to decode it before using it for
	 * more API requests.
	 */
	public String id;

	/** the name of the project. */
	@SuppressWarnings("unused")
	public String project;

	/** the name of the target branch. */
	@SuppressWarnings("unused")
	public String branch;

	/**
	 * the Change-Id of the change. We need to store this on the revision index, as we have to set it on revert commits.
	 */
	public String change_id;

	/** The revisions of the change. Attribute is only set if revisions are requested. */
	public Map<String, RevisionInfo> revisions;

	/** The labels of the change. Attribute is only set if labels are requested. */
	public Map<String, LabelInfo> labels;

	/** the status of the change (NEW, SUBMITTED, MERGED, ABANDONED, DRAFT). */
	public String status;

	/** the number of the change as per ChangeInfo. */
	public Integer _number;

	/** The value of {@link #status} which indicates the change was merged. */
	public static final String STATUS_MERGED = "MERGED";

	/** The value of {@link #status} which indicates the change was abandoned. */
	public static final String STATUS_ABANDONED = "ABANDONED";

	/** Time when the change was created. */
	public String created;

	/** Time when the change was lastly updated. */
	public String updated;

	/**
	 * Return the timestamp when the change was created as {@link LocalDateTime}. See {@link #created} for details.
	 */
	public LocalDateTime getCreatedDate() {
		// Parsing needs exactly nine fraction digits, e.g. "2013-02-01 09:59:32.126000000"; a null
		// or differently shaped created value throws instead of returning null.
		return LocalDateTime.parse(created, ChangeInfo.GERRIT_TIMESTAMP_FORMATTER);
	}

	/**
	 * Return the timestamp when the change was updated as {@link LocalDateTime}. See {@link #updated} for details.
	 */
	public LocalDateTime getUpdatedDate() {
		// Same format rules as getCreatedDate apply to updated.
		return LocalDateTime.parse(updated, ChangeInfo.GERRIT_TIMESTAMP_FORMATTER);
	}

	/** Set if the query did not return all changes, i.e. the _limit was reached. */
	public boolean _more_changes;

}
