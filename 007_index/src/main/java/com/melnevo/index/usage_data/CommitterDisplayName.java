package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.string.StringUtils;

/** User information entry. */
public class CommitterDisplayName implements Comparable<CommitterDisplayName> {

	/** DevelopmentAuthor's name of the user in the VCS. */
	@JsonProperty("userName")
	public final String userName;

	/** DevelopmentAuthor's full name. */
	@JsonProperty("fullName")
	public final String fullName;

	/** Comma-separated aliases that were used to map the DevelopmentAuthors. */
	@JsonProperty("commaSeparatedAliases")
	public final String commaSeparatedAliases;

	/**
	 * DevelopmentAuthor's main user name, obtained via mapping of available
	 * usernames.
	 */
	public CommitterDisplayName(String userName, String fullName, List<String> aliases) {
		this.userName = userName;
		this.fullName = fullName;
		// Aliases are joined in list order with ", ", for example ["a", "b"] gives "a, b". Because
		// equals compares this joined string, the same aliases in another order are not equal.
		commaSeparatedAliases = StringUtils.concat(aliases.listIterator(), ", ");
	}

	/**
	 * DevelopmentAuthor's main user name, obtained via mapping of available
	 * usernames, where the user has no main user account.
	 */
	public CommitterDisplayName(List<String> aliases) {
		userName = "";
		fullName = "";
		commaSeparatedAliases = StringUtils.concat(aliases.listIterator(), ", ");
	}

	@Override
	public int compareTo(@NonNull CommitterDisplayName c) {
		// Ordering uses only userName, so entries that differ only in fullName or aliases compare
		// as 0. Entries from the aliases-only constructor have an empty userName and sort before
		// all others.
		return userName.compareTo(c.userName);
	}

	@Override
	public boolean equals(Object c) {
		if (c == null || getClass() != c.getClass()) {
			return false;
		}

		return this.userName.equals(((CommitterDisplayName) c).userName)
				&& this.fullName.equals(((CommitterDisplayName) c).fullName)
				&& this.commaSeparatedAliases.equals(((CommitterDisplayName) c).commaSeparatedAliases);
	}

	@Override
	public int hashCode() {
		// The hash sums the same three fields that equals compares, which keeps equal objects at
		// equal hashes.
		return this.userName.hashCode() + this.fullName.hashCode() + this.commaSeparatedAliases.hashCode();
	}
}
