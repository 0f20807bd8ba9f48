package org.solmerio.engine.index.repository.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index of the triggers to schedule when a repository reports a change (e.g. through a commit hook), by repository
 * URL. URLs are compared in a normalized form: trimmed, lower case, without trailing slash and ".git" suffix.
 */
@Index(name = RepositoryToTriggerMappingIndex.INDEX_NAME)
public class RepositoryToTriggerMappingIndex extends SerializationBasedValueIndexBase<ArrayList<String>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "repository-to-trigger-mapping";

	/** Constructor. */
	public RepositoryToTriggerMappingIndex(IStore store) {
		super(store);
	}

	/** Registers the trigger for the repository URL. */
	public void addMapping(String repositoryUrl, String triggerName) throws StorageException {
		String key = normalize(repositoryUrl);
		ArrayList<String> triggerNames = getValue(key);
		if (triggerNames == null) {
			triggerNames = new ArrayList<>();
		}
		if (!triggerNames.contains(triggerName)) {
			triggerNames.add(triggerName);
			setValue(key, triggerNames);
		}
	}

	/**
	 * Returns the names of the triggers registered for the repository URLs that start with the given URL or URL prefix
	 * (empty if none), each once.
	 */
	public List<String> getTriggerNamesForURL(String repositoryUrl) throws StorageException {
		List<String> triggerNames = new ArrayList<>();
		for (ArrayList<String> names : getEntriesStartingWith(normalize(repositoryUrl)).extractSecondList()) {
			for (String name : names) {
				if (!triggerNames.contains(name)) {
					triggerNames.add(name);
				}
			}
		}
		return triggerNames;
	}

	/** Returns the normalized form of the URL. */
	private static String normalize(String repositoryUrl) {
		String normalized = repositoryUrl.trim().toLowerCase(Locale.ROOT);
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		if (normalized.endsWith(".git")) {
			normalized = normalized.substring(0, normalized.length() - ".git".length());
		}
		return normalized;
	}
}
