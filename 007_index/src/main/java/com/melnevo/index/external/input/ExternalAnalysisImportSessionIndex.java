package com.melnevo.index.external.input;

import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index that manages sessions for external analysis imports.
 * 
 * For each external import session, an
 * {@link ExternalAnalysisSessionInfo} blob is stored (see {@link #getSessionInfo(String)} and
 * {@link #setSessionInfo(String, ExternalAnalysisSessionInfo)}).
 * 
 * Each import result is stored under the session in a separate entry for each affected path (see
 * {@link #insertImportInfos(ExternalAnalysisSessionInfo, ExternalAnalysisImportInfos)}).
 */
@Index(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class ExternalAnalysisImportSessionIndex extends SessionBasedIndexBase implements IProjectIndex {

	/** The index key. */
	public static final String INDEX_NAME = "external-analysis-session";

	/**
	 * The key under which a list of all unscheduled sessions is stored in the index so that we don't need to scan the
	 * large prefix for sessions any time we access this list.
	 */
	private static final String ALL_UNSCHEDULED_SESSIONS_KEY = "##all-sessions##";

	/**
	 * The prefix which all session keys start with. The session keys match [S{sessionId}], the infos keys match
	 * [S{sessionId}/{uniformPath}] so this prefix will not match any entries containing a slash, which are only the
	 * infos keys. This allows for fast retrieval without string parsing by just scanning this prefix.
	 */
	private static final String SESSION_KEY_PREFIX = "S";

	/** Constructor. */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns a session id for the given commit. Returns null if no session exists for the given commit.
	 */
	public String getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commitKey(commit)));
	}

	/**
	 * Creates a new session for the given commit.
	 */
	public ExternalAnalysisSessionInfo createSessionInfoForCommit(CommitDescriptor commit,
			@Nullable ExternalStorageBackend targetStorage, String username, String message, String partition,
			boolean moveUploadToLastCommit) throws StorageException {
		ExternalAnalysisSessionInfo sessionInfo;
		// The lock is on the class, so it covers every index instance in the JVM. The check for an
		// existing session and the creation must run under one lock, or two callers could create
		// sessions for the same commit.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			ensureSessionIsUnique(commit);

			String sessionId = generateSessionId();
			// Draws again on collision so that an existing session blob is never overwritten.
			while (store.getWithString(sessionId) != null) {
				sessionId = generateSessionId();
			}
			// The commit mapping and the session blob are written under the same lock. Callers
			// never see one without the other.
			store.put(commitKey(commit), StorageUtils.serialize(sessionId));

			sessionInfo = new ExternalAnalysisSessionInfo(sessionId, targetStorage, commit,
					username, message, partition, moveUploadToLastCommit, System.currentTimeMillis());
			// This also adds the new ID to the unscheduled list.
			setSessionInfo(sessionId, sessionInfo);
		}

		return sessionInfo;

	}

	private static String generateSessionId() {
		// The "S" prefix puts every session key in the range scanned by getAllSessionIds. A UUID
		// contains no slash, so session keys never look like info keys.
		return SESSION_KEY_PREFIX + UUID.randomUUID();
	}

	/** Returns the session info for the given session id. */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(sessionId)));
	}

	/** Writes the given session info to the Index. */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo)
			throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Every write re-adds the ID to the unscheduled list. The write-back in
			// insertImportInfos stores the session blob directly and does not go through here.
			store.putWithString(sessionId, StorageUtils.serialize(sessionInfo));

			// Copy the set so that it can be changed
			Set<String> newSessionIds = new HashSet<>(getAllUnscheduledSessionIds());
			newSessionIds.add(sessionId);

			setUnscheduledSessionIds(newSessionIds);
		}
	}

	/** Removes the given session from the index. */
	public void deleteSession(String sessionId) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			List<byte[]> keys = new ArrayList<>();
			KeyCollectingCallback callback = new KeyCollectingCallback(keys);
			// A prefix scan on the ID removes the session blob and all its "{sessionId}/{path}"
			// info entries. IDs are "S" plus a fixed-length UUID, so no other session's keys
			// match. The commit mapping is left in place.
			store.scanKeys(StringUtils.stringToBytes(sessionId), callback);
			store.remove(keys);

			// Copy the set so that it can be changed
			Set<String> newSessionIds = new HashSet<>(getAllUnscheduledSessionIds());
			newSessionIds.remove(sessionId);

			setUnscheduledSessionIds(newSessionIds);
		}
	}

	public void setUnscheduledSessionIds(Collection<String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Stored as a list in the iteration order of the given collection. Duplicates are kept
			// as passed.
			store.putWithString(ALL_UNSCHEDULED_SESSIONS_KEY, StorageUtils.serialize(new ArrayList<>(sessionIds)));
		}
	}

	/**
	 * Removes any entries for the given commit. This should be called when a project data index is deleted, to avoid
	 * unlimited growth of the session index.
	 */
	public void deleteCommit(CommitDescriptor commit) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Only the commit-to-session mapping is removed. The session blob and its infos stay.
			store.remove(commitKey(commit));
		}
	}

	/**
	 * Associates the given import result with the specified session. If the session already contains data for any of
	 * the contained paths, those results are merged with the new ones.
	 * 
	 * @throws StorageException
	 */
	public void insertAndMergeImportInfos(ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> newInfos) throws StorageException {
		// Old infos are appended, not replaced. After grouping by path, each path's entry holds
		// the new infos followed by the stored ones. Nothing is de-duplicated.
		List<ExternalAnalysisImportInfos> mergedInfos = new ArrayList<>(newInfos);
		mergedInfos.addAll(getExistingInfosUnderSameKeys(session, newInfos));

		insertImportInfos(session, mergedInfos);
	}

	/** Gets all the infos that are currently under the same key as the given new infos */
	private List<ExternalAnalysisImportInfos> getExistingInfosUnderSameKeys(ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> newInfos) throws StorageException {

		// get all paths which may be overwritten
		List<String> overwrittenPaths = newInfos.stream()
				.flatMap(infos -> infos.getContainedPaths().stream()).distinct()
				.collect(Collectors.toList());

		// The paths are distinct, so each stored entry is read at most once.
		Map<String, ExternalAnalysisImportInfos> oldInfosByPath = getImportInfos(session, overwrittenPaths);
		// Drops paths that have no stored entry, which map to null.
		return CollectionUtils.filter(oldInfosByPath.values(), Objects::nonNull);
	}

	/**
	 * Associates the given import result with the specified session. If the session already contains data for any of
	 * the contained paths, the stored data is overwritten.
	 * 
	 * @throws StorageException
	 */
	public void insertImportInfos(ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos infos)
			throws StorageException {
		insertImportInfos(session, Collections.singleton(infos));
	}

	/**
	 * Associates the given import result with the specified session. If the session already contains data for any of
	 * the contained paths, the stored data is overwritten.
	 * 
	 * @throws StorageException
	 */
	public void insertImportInfos(ExternalAnalysisSessionInfo session, Collection<ExternalAnalysisImportInfos> infos) throws StorageException {

		// Flatten and group by path
		Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = infos.stream()
				.flatMap(infosObject -> infosObject.getInfos().stream())
				.collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));

		// One entry per path, holding every info for that path from this call. Any stored entry
		// for the path is replaced, not merged.
		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : infosByPath.entrySet()) {
			ExternalAnalysisImportInfos analysisImportInfos = new ExternalAnalysisImportInfos(entry.getValue());
			// Updates the in-memory session. The change persists only through the write-back
			// below.
			session.updateMaxReportSize(analysisImportInfos);
			keysValues.add(makeInfoKey(session.getSessionId(), entry.getKey()), StorageUtils.serialize(analysisImportInfos));
		}

		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// write back the session to keep the max report size updated
			store.putWithString(session.getSessionId(), StorageUtils.serialize(session));

			// The session is written before the info entries, under one lock. Even an empty input
			// rewrites the session.
			store.putWithStrings(keysValues);
		}
	}

	private static String makeInfoKey(String sessionId, String uniformPath) {
		// The slash separates info keys from session keys. getAllSessionIds and
		// getUniformPathsInSession depend on this format.
		return sessionId + "/" + uniformPath;
	}

	/** Returns a list of all uniform paths that are stored for the given session. */
	public List<String> getUniformPathsInSession(ExternalAnalysisSessionInfo session) throws StorageException {
		// The trailing slash keeps the scan to this session's info keys and excludes the session
		// blob itself.
		String prefix = session.getSessionId() + "/";

		List<byte[]> keys = new ArrayList<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);

		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Only the scan is locked. Entries added or removed afterwards are not reflected in
			// the result.
			store.scanKeys(StringUtils.stringToBytes(prefix), callback);
		}

		List<String> uniformPaths = new ArrayList<>();
		for (byte[] key : keys) {
			uniformPaths.add(StringUtils.stripPrefix(StringUtils.bytesToString(key), prefix));
		}
		return uniformPaths;
	}

	/**
	 * Returns all import infos for the given session for the given uniform Paths
	 *
	 * @throws StorageException
	 */
	public Map<String, ExternalAnalysisImportInfos> getImportInfos(ExternalAnalysisSessionInfo session, List<String> uniformPaths)
			throws StorageException {
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			keys.add(makeInfoKey(session.getSessionId(), uniformPath));
		}

		List<byte[]> values;

		synchronized (ExternalAnalysisImportSessionIndex.class) {
			values = store.getWithStrings(keys);
		}

		Map<String, ExternalAnalysisImportInfos> infosByPath = new HashMap<>();
		// Values come back in key order, so index i pairs each path with its value. If a path
		// appears twice, the map keeps one entry for it.
		for (int i = 0; i < keys.size(); i++) {
			infosByPath.put(uniformPaths.get(i), StorageUtils.deserialize(values.get(i)));
		}

		return infosByPath;
	}

	/**
	 * Returns all import infos for the given session.
	 * 
	 * @throws StorageException
	 */
	public Map<String, ExternalAnalysisImportInfos> getImportInfos(ExternalAnalysisSessionInfo session) throws StorageException {
		return getImportInfos(session, getUniformPathsInSession(session));
	}

	/**
	 * Marks the given session as scheduled for conversion. This also removes the session from the list of all sessions.
	 * Returns whether the session explicitly was scheduled or not
	 */
	public boolean markSessionAsScheduled(ExternalAnalysisSessionInfo session) throws StorageException {
		boolean result;
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// The list is read, changed and written back within one lock. This keeps a concurrent
			// setSessionInfo or deleteSession from losing an update.
			List<String> sessionIds = CollectionUtils
					.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(ALL_UNSCHEDULED_SESSIONS_KEY)));

			// Removes one occurrence only. Returns false if the ID was not listed; the list is
			// still written back.
			result = sessionIds.remove(session.getSessionId());

			setUnscheduledSessionIds(sessionIds);
		}

		return result;
	}

	/** Returns the list of session IDs for all unscheduled (but potentially unfinished) external analysis sessions. */
	public List<String> getAllUnscheduledSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return CollectionUtils
					.emptyIfNull(StorageUtils.deserializeStringList(store.getWithString(ALL_UNSCHEDULED_SESSIONS_KEY)));
		}
	}

	/** Returns the IDs of all external analysis sessions in no particular order. */
	public List<String> getAllSessionIds() throws StorageException {
		List<String> ids;
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			ids = Collections.synchronizedList(new ArrayList<>());

			store.scanKeys(SESSION_KEY_PREFIX, (key, value) -> {
				String id = StringUtils.bytesToString(key);
				// Info keys contain a slash and are skipped, leaving only session IDs.
				if (!id.contains("/")) {
					ids.add(id);
				}
			});
		}

		return ids;
	}

	/**
	 * Returns a list of session IDs mapping to their session info for all external analysis sessions in no particular
	 * order.
	 */
	public PairList<String, ExternalAnalysisSessionInfo> getAllSessionInfos() throws StorageException {
		List<String> allSessionIds = getAllSessionIds();
		// The lookup runs outside the lock. IDs and values are paired by position below, so both
		// lists must keep the same order.
		List<ExternalAnalysisSessionInfo> values = StorageUtils
				.deserializeValues(store.getWithStrings(allSessionIds));

		PairList<String, ExternalAnalysisSessionInfo> result = new PairList<>();
		for (int i = 0; i < allSessionIds.size(); i++) {
			result.add(allSessionIds.get(i), values.get(i));
		}

		return result;
	}

}
