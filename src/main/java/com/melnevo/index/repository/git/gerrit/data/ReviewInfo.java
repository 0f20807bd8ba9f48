package com.melnevo.index.repository.git.gerrit.data;

import java.util.Map;

/**
 * The answer of Gerrit to a posted review: the labels that were applied. See
 * <a href="https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#review-info">ReviewInfo</a>.
 */
public class ReviewInfo {

	/** The applied label values by label name. */
	public Map<String, String> labels;
}
