package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.logging.ILogger;

/** Utility methods for repository log entries. */
public class RepositoryLogFileUtils {

	/**
	 * Applies the data privacy filter to the log: a user who may view the data of all users of the project keeps all
	 * entries, others only the entries they committed (i.e. whose author resolves to the user). Without a user, no
	 * entry is kept.
	 */
	public static <T extends RepositoryLogEntry> List<T> applyDataPrivacyFilterToLog(List<T> logEntries,
			SchemaAwareStorageSystem globalStorageSystem, ServicePermissions permissions, User user,
			UserAliasLookup userAliasLookup) throws StorageException {
		List<T> result = new ArrayList<>();
		if (user == null) {
			return result;
		}
		if (permissions.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			return logEntries;
		}
		for (T entry : logEntries) {
			User author = userAliasLookup.resolveAliasToUser(entry.getAuthor());
			if (author != null && author.getUsername().equalsIgnoreCase(user.getUsername())) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Adds the history information (the last change from the element history index) to the given file entries. An
	 * entry whose path has no history is logged as a warning and left out of the result.
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(
			List<RepositoryLogFileEntry> entries, ElementHistoryIndex historyIndex, ILogger logger)
			throws StorageException {
		List<String> paths = new ArrayList<>(entries.size());
		for (RepositoryLogFileEntry entry : entries) {
			paths.add(entry.getUniformPath());
		}
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(paths);
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>(entries.size());
		for (int i = 0; i < paths.size(); i++) {
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			if (historyEntry == null) {
				logger.warn("No history information found for " + paths.get(i));
				continue;
			}
			result.add(new RepositoryLogFileHistoryEntry(paths.get(i), historyEntry));
		}
		return result;
	}
}
