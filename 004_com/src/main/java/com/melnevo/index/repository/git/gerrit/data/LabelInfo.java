package com.melnevo.index.repository.git.gerrit.data;

/**
 * Subset of Gerrit's LabelInfo that is required to extract the information which user voted in which label (and the
 * value of the vote).
 * 
 * See
 *      <a href=" https://gerrit-review.googlesource.com/Documentation/rest-api-changes.html#label-info">LabelInfo</a>
 *      on Gerrit server.
 */
public class LabelInfo {

	/** The value the user has given for the vote. */
	public String value;

	/**
	 * Information about the user who voted and gave the value. Note that Gerrit could return a different
	 * {@link AccountInfo} for this field, depending on its server configuration.
	 */
	public AccountInfo disliked, recommended;

}
