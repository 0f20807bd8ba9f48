package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Identifies a commit by the name of its branch and its timestamp (milliseconds since 1970). A
 * timestamp of {@link Long#MAX_VALUE} denotes the head of the branch; a branch name of
 * {@code null} denotes an unbranched commit.
 */
@ExportToJavaScript
public class CommitDescriptor implements Serializable, Comparable<CommitDescriptor> {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Timestamp that marks the latest commit (head) of a branch. */
	private static final long HEAD_TIMESTAMP = Long.MAX_VALUE;

	/** String used in the service call format for head commits. */
	private static final String HEAD_STRING = "HEAD";

	/** Separator between branch name and timestamp in the string formats. */
	private static final char STRING_SEPARATOR = ':';

	/** Number of bytes of an encoded timestamp in the storage keys. */
	private static final int TIMESTAMP_BYTES = Long.BYTES;

	/**
	 * Separator between branch and timestamp in keys made by {@link #toBranchTimestampKeyWithSeparator()}. It is a
	 * zero byte, which does not occur in UTF-8 encoded branch names. Callers also use it to separate other key parts.
	 */
	public static final byte[] SEPARATOR = { 0 };

	/** Orders commits by their timestamp only. */
	public static final Comparator<CommitDescriptor> BY_TIMESTAMP_COMPARATOR = Comparator
			.comparingLong(CommitDescriptor::getTimestamp);

	/** The name of the branch; {@code null} for unbranched commits. */
	@JsonProperty("branchName")
	private final String branchName;

	/** The timestamp of the commit. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Creates a commit descriptor for the given branch and timestamp. */
	@JsonCreator
	public CommitDescriptor(@JsonProperty("branchName") String branchName,
			@JsonProperty("timestamp") long timestamp) {
		this.branchName = branchName;
		this.timestamp = timestamp;
	}

	/** Copy constructor; keeps only branch and timestamp of the given commit. */
	public CommitDescriptor(CommitDescriptor other) {
		this(other.getBranchName(), other.getTimestamp());
	}

	/** Creates a commit descriptor without a branch for the given timestamp. */
	public static CommitDescriptor createUnbranchedDescriptor(long timestamp) {
		return new CommitDescriptor(null, timestamp);
	}

	/** Creates a commit descriptor that denotes the head (latest commit) of the given branch. */
	public static CommitDescriptor latestOnBranch(String branchName) {
		return new CommitDescriptor(branchName, HEAD_TIMESTAMP);
	}

	/** Returns the name of the branch ({@code null} for unbranched commits). */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns whether this commit denotes the head of its branch. */
	@JsonIgnore
	public boolean isHeadCommit() {
		return timestamp == HEAD_TIMESTAMP;
	}

	/**
	 * Returns the format used for the commit (<code>t</code>) parameter of service calls, i.e.
	 * <code>branch:timestamp</code> or <code>branch:HEAD</code>, without the branch part for unbranched commits.
	 */
	public String toServiceCallFormat() {
		String timestampPart;
		if (isHeadCommit()) {
			timestampPart = HEAD_STRING;
		} else {
			timestampPart = Long.toString(timestamp);
		}
		if (branchName == null) {
			return timestampPart;
		}
		return branchName + STRING_SEPARATOR + timestampPart;
	}

	/** Returns the {@link #toServiceCallFormat() service call format}, URL-encoded for use in a query string. */
	public String toEncodedQueryParam() {
		return URLEncoder.encode(toServiceCallFormat(), StandardCharsets.UTF_8);
	}

	/**
	 * Parses a commit from the {@link #toServiceCallFormat() service call format} (which is also the format of
	 * {@link #toString()}), i.e. an optional branch followed by a colon and a timestamp or <code>HEAD</code>.
	 * 
	 * @throws IllegalArgumentException
	 *             if the string is not in that format.
	 */
	public static CommitDescriptor fromStringRepresentation(String representation) {
		if (representation == null) {
			throw new IllegalArgumentException("Commit representation must not be null");
		}
		int separatorIndex = representation.lastIndexOf(STRING_SEPARATOR);
		String branch = null;
		String timestampPart = representation;
		if (separatorIndex >= 0) {
			branch = representation.substring(0, separatorIndex);
			timestampPart = representation.substring(separatorIndex + 1);
		}
		if (HEAD_STRING.equals(timestampPart)) {
			return new CommitDescriptor(branch, HEAD_TIMESTAMP);
		}
		try {
			return new CommitDescriptor(branch, Long.parseLong(timestampPart));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid commit representation: " + representation, e);
		}
	}

	/**
	 * Returns a storage key made of the branch name followed by the big-endian timestamp. Keys of one branch are thus
	 * ordered by timestamp.
	 */
	public byte[] toBranchTimestampKey() {
		byte[] branchBytes = branchBytes();
		return ByteBuffer.allocate(branchBytes.length + TIMESTAMP_BYTES).put(branchBytes).putLong(timestamp)
				.array();
	}

	/** Parses a key created by {@link #toBranchTimestampKey()}. */
	public static CommitDescriptor fromBranchTimestampKey(byte[] key) {
		checkKeyLength(key, TIMESTAMP_BYTES);
		int branchLength = key.length - TIMESTAMP_BYTES;
		return new CommitDescriptor(parseBranchName(key, 0, branchLength),
				ByteBuffer.wrap(key, branchLength, TIMESTAMP_BYTES).getLong());
	}

	/**
	 * Returns a storage key made of the branch name, the {@link #SEPARATOR} and the big-endian timestamp. Unlike
	 * {@link #toBranchTimestampKey()}, a branch name can't be a prefix of the key of another branch.
	 */
	public byte[] toBranchTimestampKeyWithSeparator() {
		byte[] branchBytes = branchBytes();
		return ByteBuffer.allocate(branchBytes.length + SEPARATOR.length + TIMESTAMP_BYTES).put(branchBytes)
				.put(SEPARATOR).putLong(timestamp).array();
	}

	/** Parses a key created by {@link #toBranchTimestampKeyWithSeparator()}. */
	public static CommitDescriptor fromBranchTimestampKeyWithSeparator(byte[] key) {
		checkKeyLength(key, SEPARATOR.length + TIMESTAMP_BYTES);
		int branchLength = key.length - SEPARATOR.length - TIMESTAMP_BYTES;
		return new CommitDescriptor(parseBranchName(key, 0, branchLength),
				ByteBuffer.wrap(key, key.length - TIMESTAMP_BYTES, TIMESTAMP_BYTES).getLong());
	}

	/** Returns a storage key made of the big-endian timestamp followed by the branch name. */
	public byte[] toTimestampBranchKey() {
		byte[] branchBytes = branchBytes();
		return ByteBuffer.allocate(TIMESTAMP_BYTES + branchBytes.length).putLong(timestamp).put(branchBytes)
				.array();
	}

	/** Parses a key created by {@link #toTimestampBranchKey()}. */
	public static CommitDescriptor fromTimestampBranchKey(byte[] key) {
		checkKeyLength(key, TIMESTAMP_BYTES);
		return new CommitDescriptor(parseBranchName(key, TIMESTAMP_BYTES, key.length - TIMESTAMP_BYTES),
				ByteBuffer.wrap(key, 0, TIMESTAMP_BYTES).getLong());
	}

	/** Returns the UTF-8 bytes of the branch name (empty for unbranched commits). */
	private byte[] branchBytes() {
		if (branchName == null) {
			return new byte[0];
		}
		return branchName.getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes the branch name from the bytes of the key; no bytes give {@code null} (see {@link #branchBytes()}). */
	private static String parseBranchName(byte[] key, int offset, int length) {
		if (length == 0) {
			return null;
		}
		return new String(key, offset, length, StandardCharsets.UTF_8);
	}

	/** Checks that the key has at least the given length. */
	private static void checkKeyLength(byte[] key, int minLength) {
		if (key == null || key.length < minLength) {
			throw new IllegalArgumentException("Invalid commit key of length " + (key == null ? 0 : key.length));
		}
	}

	/** Orders commits by timestamp, then by branch name (unbranched commits first). */
	@Override
	public int compareTo(CommitDescriptor other) {
		int result = Long.compare(timestamp, other.getTimestamp());
		if (result != 0) {
			return result;
		}
		return Comparator.nullsFirst(Comparator.<String> naturalOrder()).compare(branchName, other.getBranchName());
	}

	/** Two commit descriptors are equal if branch and timestamp match, independent of the subclass. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CommitDescriptor)) {
			return false;
		}
		CommitDescriptor other = (CommitDescriptor) obj;
		return timestamp == other.getTimestamp() && Objects.equals(branchName, other.getBranchName());
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(branchName, timestamp);
	}

	/** Returns the {@link #toServiceCallFormat() service call format}. */
	@Override
	public String toString() {
		return toServiceCallFormat();
	}
}
