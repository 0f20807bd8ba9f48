package com.melnevo.index.repository.git.common;

import com.melnevo.index.merge_request.MergeRequest;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.SerializationUtils;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the open merge (pull) requests of a repository: for each merge request its current source head revision and
 * target branch, and for each head revision the merge request it belongs to.
 */
@Index(name = MergeRequestIndex.INDEX_NAME)
public class MergeRequestIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "merge-requests";

	/** Prefix of the keys that map merge request ids to their info. */
	private static final String ID_PREFIX = "id#";

	/** Prefix of the keys that map head revisions to their merge request info. */
	private static final String REVISION_PREFIX = "rev#";

	/** Prefix of the keys that map merge request identifiers to the merge requests of a platform. */
	private static final String MERGE_REQUEST_PREFIX = "mr#";

	/** Prefix of the keys that map repository names to the time their merge requests were last polled. */
	private static final String POLL_PREFIX = "poll#";

	/** Constructor. */
	public MergeRequestIndex(IStore store) {
		super(store);
	}

	/**
	 * Associates the merge request with the given id with the given head revision and target branch, replacing its
	 * previous association.
	 */
	public void reassociateMergeRequest(long id, String headRevision, String targetBranch) throws StorageException {
		removeMergeRequest(id);
		MergeRequestInfo info = new MergeRequestInfo(id, headRevision, targetBranch);
		byte[] value = SerializationUtils.serialize(info);
		store.put(idKey(id), value);
		store.put(revisionKey(headRevision), value);
	}

	/** Removes the merge request with the given id, if it is stored. */
	public void removeMergeRequest(long id) throws StorageException {
		byte[] value = store.get(idKey(id));
		if (value == null) {
			return;
		}
		MergeRequestInfo info = SerializationUtils.deserialize(value);
		store.remove(idKey(id));
		// another merge request may have the same head revision by now
		byte[] revisionValue = store.get(revisionKey(info.getHeadRevision()));
		if (revisionValue != null && ((MergeRequestInfo) SerializationUtils.deserialize(revisionValue)).getId() == id) {
			store.remove(revisionKey(info.getHeadRevision()));
		}
	}

	/**
	 * Stores the given merge request (and associates its id with its source head and target branch). Returns whether
	 * it is new or its source head changed.
	 */
	public boolean reassociateMergeRequest(MergeRequest mergeRequest) throws StorageException {
		byte[] key = (MERGE_REQUEST_PREFIX + mergeRequest.identifier).getBytes(StandardCharsets.UTF_8);
		byte[] oldValue = store.get(key);
		store.put(key, SerializationUtils.serialize(mergeRequest));
		reassociateMergeRequest(mergeRequest.getId(), mergeRequest.sourceHead, mergeRequest.targetBranch);
		return oldValue == null
				|| !((MergeRequest) SerializationUtils.deserialize(oldValue)).sourceHead.equals(mergeRequest.sourceHead);
	}

	/** Removes the merge request with the given identifier, if it is stored. */
	public void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		store.remove((MERGE_REQUEST_PREFIX + identifier).getBytes(StandardCharsets.UTF_8));
		removeMergeRequest(identifier.id);
	}

	/** Returns all merge requests stored with {@link #reassociateMergeRequest(MergeRequest)}. */
	public List<MergeRequest> getAllMergeRequests() throws StorageException {
		List<MergeRequest> mergeRequests = new ArrayList<>();
		store.scan(MERGE_REQUEST_PREFIX.getBytes(StandardCharsets.UTF_8),
				(key, value) -> mergeRequests.add(SerializationUtils.deserialize(value)));
		return mergeRequests;
	}

	/** Returns when the merge requests of the given repository were last polled, the epoch if never. */
	public Instant getLastPollTimestamp(String repositoryName) throws StorageException {
		byte[] value = store.get((POLL_PREFIX + repositoryName).getBytes(StandardCharsets.UTF_8));
		if (value == null) {
			return Instant.EPOCH;
		}
		return Instant.ofEpochMilli(Long.parseLong(new String(value, StandardCharsets.UTF_8)));
	}

	/** Sets when the merge requests of the given repository were last polled. */
	public void setLastPollTimestamp(String repositoryName, Instant timestamp) throws StorageException {
		store.put((POLL_PREFIX + repositoryName).getBytes(StandardCharsets.UTF_8),
				Long.toString(timestamp.toEpochMilli()).getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the merge request whose source head is the given revision. */
	public Optional<MergeRequestInfo> getMergeRequestInfo(String revision) throws StorageException {
		byte[] value = store.get(revisionKey(revision));
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(SerializationUtils.deserialize(value));
	}

	/**
	 * Normalizes a repository name as reported by a merge request, so that it can be compared with configured
	 * repository names: removes surrounding white space and slashes and a trailing {@code .git}.
	 */
	public static String sanitizeRepositoryName(String repositoryName) {
		String name = repositoryName.trim();
		if (name.endsWith(".git")) {
			name = name.substring(0, name.length() - ".git".length());
		}
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	/** Returns the key for the given merge request id. */
	private static byte[] idKey(long id) {
		return (ID_PREFIX + id).getBytes(StandardCharsets.UTF_8);
	}

	/** Returns the key for the given head revision. */
	private static byte[] revisionKey(String revision) {
		return (REVISION_PREFIX + revision).getBytes(StandardCharsets.UTF_8);
	}

	/** A merge request with its source head revision and target branch. */
	public static class MergeRequestInfo implements Serializable {

		/** The serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The id of the merge request. */
		private final long id;

		/** The revision of the source head. */
		private final String headRevision;

		/** The target branch. */
		private final String targetBranch;

		/** Constructor. */
		public MergeRequestInfo(long id, String headRevision, String targetBranch) {
			this.id = id;
			this.headRevision = headRevision;
			this.targetBranch = targetBranch;
		}

		/** Returns the id of the merge request. */
		public long getId() {
			return id;
		}

		/** Returns the revision of the source head. */
		public String getHeadRevision() {
			return headRevision;
		}

		/** Returns the target branch. */
		public String getTargetBranch() {
			return targetBranch;
		}
	}
}
