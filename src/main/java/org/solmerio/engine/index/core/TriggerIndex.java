package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the triggers of a project: the description of each block trigger by trigger name, and the
 * privileged triggers to run after a revision has been analyzed, by analysis state.
 */
@Index(name = TriggerIndex.INDEX_NAME)
public class TriggerIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "triggers";

	/** Key prefix of the trigger descriptions. */
	private static final String TRIGGER_PREFIX = "trigger:";

	/** Key prefix of the post revision analysis triggers. */
	private static final String POST_REVISION_PREFIX = "post-revision:";

	/** Constructor. */
	public TriggerIndex(IStore store) {
		super(store);
	}

	/** Returns the description of the trigger with the given name, or null. */
	public String getValue(String triggerName) throws StorageException {
		byte[] value = store.getWithString(TRIGGER_PREFIX + triggerName);
		if (value == null) {
			return null;
		}
		return StringUtils.bytesToString(value);
	}

	/** Returns the names and descriptions of all triggers. */
	public PairList<String, String> getAllEntries() throws StorageException {
		PairList<String, String> result = new PairList<>();
		PairList<byte[], byte[]> entries = store.getEntriesStartingWith(TRIGGER_PREFIX);
		for (int i = 0; i < entries.size(); i++) {
			String key = StringUtils.bytesToString(entries.getFirst(i));
			result.add(key.substring(TRIGGER_PREFIX.length()), StringUtils.bytesToString(entries.getSecond(i)));
		}
		return result;
	}

	/** Replaces all triggers by the given names and descriptions. */
	public void setTriggers(PairList<String, String> namesAndDescriptions) throws StorageException {
		store.removeByPrefix(StringUtils.stringToBytes(TRIGGER_PREFIX));
		PairList<String, byte[]> entries = new PairList<>();
		for (int i = 0; i < namesAndDescriptions.size(); i++) {
			entries.add(TRIGGER_PREFIX + namesAndDescriptions.getFirst(i),
					StringUtils.stringToBytes(namesAndDescriptions.getSecond(i)));
		}
		store.putWithStrings(entries);
	}

	/**
	 * Returns the privileged triggers to run after a revision has been analyzed in the given state.
	 * Triggers whose class no longer exists are left out.
	 */
	public List<Class<? extends PrivilegedTriggerBase>> getPostRevisionAnalysisTriggers(EAnalysisState state)
			throws StorageException {
		List<Class<? extends PrivilegedTriggerBase>> result = new ArrayList<>();
		byte[] value = store.getWithString(POST_REVISION_PREFIX + state.name());
		if (value == null) {
			return result;
		}
		ArrayList<String> classNames = StorageUtils.deserialize(value);
		for (String className : classNames) {
			try {
				result.add(Class.forName(className, true, Thread.currentThread().getContextClassLoader())
						.asSubclass(PrivilegedTriggerBase.class));
			} catch (ClassNotFoundException | ClassCastException e) {
				// a trigger that no longer exists is not run
			}
		}
		return result;
	}

	/** Replaces the post revision analysis triggers of all analysis states. */
	public void setPostRevisionAnalysisTriggers(
			Map<EAnalysisState, List<Class<? extends PrivilegedTriggerBase>>> triggersByState)
			throws StorageException {
		store.removeByPrefix(StringUtils.stringToBytes(POST_REVISION_PREFIX));
		Map<EAnalysisState, List<Class<? extends PrivilegedTriggerBase>>> sorted = new EnumMap<>(
				EAnalysisState.class);
		sorted.putAll(triggersByState);
		for (Map.Entry<EAnalysisState, List<Class<? extends PrivilegedTriggerBase>>> entry : sorted.entrySet()) {
			ArrayList<String> classNames = new ArrayList<>();
			for (Class<? extends PrivilegedTriggerBase> triggerClass : entry.getValue()) {
				classNames.add(triggerClass.getName());
			}
			store.putWithString(POST_REVISION_PREFIX + entry.getKey().name(), StorageUtils.serialize(classNames));
		}
	}
}
