/*
 * Holds one author's username, full name and list of resolved repository log entries, all set once
 * by the constructor and only read back through the getters. The list reference is stored exactly
 * as passed in.
 */
package com.melnevo.service.dashboard.widgets;

import java.util.List;

import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;

/** The commits of a single author together with the author's username and full name. */
public class AuthorCommits {

	private final String username;
	private final String fullName;
	private final List<UserResolvedRepositoryLogEntry> commits;

	public AuthorCommits(String username, String fullName, List<UserResolvedRepositoryLogEntry> commits) {
		this.username = username;
		this.fullName = fullName;
		this.commits = commits;
	}

	public List<UserResolvedRepositoryLogEntry> getCommits() {
		return commits;
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}
}
