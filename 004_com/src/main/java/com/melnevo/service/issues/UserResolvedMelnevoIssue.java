package com.melnevo.service.issues;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** {@link MelnevoIssue} with replaced aliased user names. */
@ExportToJavaScript
public class UserResolvedMelnevoIssue extends MelnevoIssue {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The assignee with the name resolved from storage. */
	private final User resolvedAssignee;

	/**
	 * The author with the name resolved from storage.
	 * 
	 */
	private final User resolvedAuthor;

	/** Constructor */
	public UserResolvedMelnevoIssue(MelnevoIssue issue, UserAliasLookup userAliasLookup) {
		// Copies the issue first so that the getters below read its assignee and author.
		super(issue);
		this.resolvedAssignee = userAliasLookup.resolveUserAndSanitize(getAssignee());
		this.resolvedAuthor = userAliasLookup.resolveUserAndSanitize(getAuthor());
	}

	/** Returns a list of {@link MelnevoIssue}s with user names replaced. */
	public static List<MelnevoIssue> resolveUsers(List<? extends MelnevoIssue> issues,
			UserAliasLookup userAliasLookup) {
		// Keeps the input order and size; null entries stay null instead of being wrapped.
		return issues.stream().map(issue -> createIssue(issue, userAliasLookup)).collect(Collectors.toList());
	}

	/** Returns a {@link MelnevoIssue} with user names replaced. */
	private static MelnevoIssue createIssue(MelnevoIssue issue, UserAliasLookup userAliasLookup) {
		// Lets lists with missing issues pass through without failing the whole mapping.
		if (issue == null) {
			return null;
		}

		return new UserResolvedMelnevoIssue(issue, userAliasLookup);
	}

	/** Returns the assignee. */
	public User getResolvedAssignee() {
		return resolvedAssignee;
	}
}
