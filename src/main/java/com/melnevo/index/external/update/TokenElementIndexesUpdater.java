package com.melnevo.index.external.update;

import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the content of elements created from uploaded data (e.g. test executions) in a content index and records the
 * change in the element history index.
 */
public class TokenElementIndexesUpdater {

	/** The content index to update. */
	private final TokenElementIndex contentIndex;

	/** The element history index to update. */
	private final ElementHistoryIndex elementHistoryIndex;

	/** Constructor. */
	public TokenElementIndexesUpdater(TokenElementIndex contentIndex, ElementHistoryIndex elementHistoryIndex) {
		this.contentIndex = contentIndex;
		this.elementHistoryIndex = elementHistoryIndex;
	}

	/**
	 * Stores the given elements (by uniform path) in the content index and records them in the history index as
	 * added (if not in the content index yet) or edited (if their text changed) with the given commit. Elements whose
	 * text did not change are left untouched.
	 */
	public void calculateAndStoreAddedOrChangedHistory(CommitDescriptor commit,
			PairList<String, TokenElementInfo> uniformPathsAndInfos) throws StorageException {
		List<TokenElementInfo> storedInfos = contentIndex.getValues(uniformPathsAndInfos.extractFirstList());
		PairList<String, TokenElementInfo> changedInfos = new PairList<>();
		PairList<String, ElementHistoryEntry> historyEntries = new PairList<>();
		for (int i = 0; i < uniformPathsAndInfos.size(); i++) {
			String uniformPath = uniformPathsAndInfos.getFirst(i);
			TokenElementInfo info = uniformPathsAndInfos.getSecond(i);
			TokenElementInfo storedInfo = storedInfos.get(i);
			ERepositoryChangeType changeType;
			if (storedInfo == null) {
				changeType = ERepositoryChangeType.ADD;
			} else if (!Objects.equals(storedInfo.getText(), info.getText())
					|| storedInfo.getLanguage() != info.getLanguage()) {
				changeType = ERepositoryChangeType.EDIT;
			} else {
				continue;
			}
			changedInfos.add(uniformPath, info);
			historyEntries.add(uniformPath, new ElementHistoryEntry(commit, changeType, null, null));
		}
		contentIndex.setValues(changedInfos);
		elementHistoryIndex.setValues(historyEntries);
	}
}
