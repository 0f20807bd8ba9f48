package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/** Identifies a commit in a {@link CommitTree}: the revision in the repository and the branch it belongs to. */
public class CommitTreeRevision implements Serializable {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Separates branch and revision in the {@link #toStorageKey() storage key}. */
	private static final byte STORAGE_KEY_SEPARATOR = 0;

	/** The revision (e.g. a commit hash). */
	private final String revision;

	/** The name of the branch. */
	private final String branchName;

	/** Creates a revision. */
	public CommitTreeRevision(String revision, String branchName) {
		this.revision = revision;
		this.branchName = branchName;
	}

	/** Returns the revision. */
	public String getRevision() {
		return revision;
	}

	/** Returns the branch name. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns a storage key: the UTF-8 branch name, a zero byte and the UTF-8 revision. */
	public byte[] toStorageKey() {
		byte[] branchBytes = branchName.getBytes(StandardCharsets.UTF_8);
		byte[] revisionBytes = revision.getBytes(StandardCharsets.UTF_8);
		byte[] key = Arrays.copyOf(branchBytes, branchBytes.length + 1 + revisionBytes.length);
		key[branchBytes.length] = STORAGE_KEY_SEPARATOR;
		System.arraycopy(revisionBytes, 0, key, branchBytes.length + 1, revisionBytes.length);
		return key;
	}

	/** Parses a key created by {@link #toStorageKey()}. */
	public static CommitTreeRevision fromStorageKey(byte[] key) {
		for (int i = 0; i < key.length; i++) {
			if (key[i] == STORAGE_KEY_SEPARATOR) {
				return new CommitTreeRevision(new String(key, i + 1, key.length - i - 1, StandardCharsets.UTF_8),
						new String(key, 0, i, StandardCharsets.UTF_8));
			}
		}
		throw new IllegalArgumentException("Not a commit tree revision key (no separator)");
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CommitTreeRevision)) {
			return false;
		}
		CommitTreeRevision other = (CommitTreeRevision) obj;
		return Objects.equals(revision, other.revision) && Objects.equals(branchName, other.branchName);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(revision, branchName);
	}

	/** Returns <code>branch@revision</code>. */
	@Override
	public String toString() {
		return branchName + "@" + revision;
	}
}
