package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;

/** Utility methods for resolving the authors of data to users. */
public class UserResolveUtils {

	/**
	 * Resolves the authors of the given log entries to users (with sensitive
	 * information removed), keeping the order of the entries.
	 */
	public static List<UserResolvedRepositoryLogEntry> resolveRepositoryLogEntryUsers(
			List<? extends RepositoryLogEntry> entries, UserAliasLookup userAliasLookup) {
		List<UserResolvedRepositoryLogEntry> result = new ArrayList<>(entries.size());
		for (RepositoryLogEntry entry : entries) {
			User user = userAliasLookup.resolveAliasToUser(entry.getAuthor());
			result.add(new UserResolvedRepositoryLogEntry(entry, UserUtils.sanitizeUser(user)));
		}
		return result;
	}
}
