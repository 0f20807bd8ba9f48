package com.melnevo.index.repository.git.gerrit.data;

/**
 * Subset of Gerrit's AccountInfo that is required for {@link ChangeInfo}.
 * 
 * See
 *      <a href=" https://gerrit-review.googlesource.com/Documentation/rest-api.html#_account_info">AccountInfo</a>
 *      on Gerrit server.
 */
public class AccountInfo {

	/** The account id. */
	public int _account_id;

	/**
	 * The username, which is not necessarily the same as the author name in Git.
	 * Gerrit prevents using author names twice.
	 */
	public String username;

}
