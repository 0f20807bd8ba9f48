package org.solmerio.engine.index.shared;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A commit as given in a service call (parameter <code>t</code>): an optional branch name, a timestamp (with
 * {@link Long#MAX_VALUE} for <code>HEAD</code>) and a parent index (the number of first-parent steps to go back from
 * that commit). A missing branch name ({@code null}) stands for the default branch. Resolution into a
 * {@link CommitDescriptor} needs the project's commits.
 */
public class UnresolvedCommitDescriptor {

	/** Format of the service parameter: <code>[branch:](HEAD|timestamp)[pN]</code>. */
	private static final Pattern FORMAT = Pattern.compile("(?:(.+):)?(HEAD|\\d+)(?:p(\\d+))?");

	/** The branch name or {@code null} for the default branch. */
	private final String branchName;

	/** The timestamp; {@link Long#MAX_VALUE} for the head. */
	private final long timestamp;

	/** The number of first-parent steps to go back. */
	private final int parentIndex;

	/** Creates a descriptor without parent index. */
	public UnresolvedCommitDescriptor(String branchName, long timestamp) {
		this(branchName, timestamp, 0);
	}

	/** Creates a descriptor. */
	public UnresolvedCommitDescriptor(String branchName, long timestamp, int parentIndex) {
		this.branchName = branchName;
		this.timestamp = timestamp;
		this.parentIndex = parentIndex;
	}

	/**
	 * Parses the service parameter format; used by JAX-RS to convert <code>@QueryParam</code> values.
	 * 
	 * @throws IllegalArgumentException
	 *             if the value is not in the format or the timestamp is not positive.
	 */
	public static UnresolvedCommitDescriptor valueOf(String value) {
		Matcher matcher = FORMAT.matcher(value);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid commit format: " + value + " (expecting " + FORMAT.pattern()
					+ ')');
		}
		long timestamp = Long.MAX_VALUE;
		if (!"HEAD".equals(matcher.group(2))) {
			try {
				timestamp = Long.parseLong(matcher.group(2));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid timestamp: " + value, e);
			}
			if (timestamp <= 0) {
				throw new IllegalArgumentException("Timestamp must be positive: " + value);
			}
		}
		int parentIndex = 0;
		if (matcher.group(3) != null) {
			parentIndex = Integer.parseInt(matcher.group(3));
		}
		return new UnresolvedCommitDescriptor(matcher.group(1), timestamp, parentIndex);
	}

	/** Returns the branch name or {@code null} for the default branch. */
	public String getBranchName() {
		return branchName;
	}

	/** Returns the timestamp ({@link Long#MAX_VALUE} for the head). */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the number of first-parent steps to go back. */
	public int getParentIndex() {
		return parentIndex;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String result = Long.toString(timestamp);
		if (timestamp == Long.MAX_VALUE) {
			result = "HEAD";
		}
		if (branchName != null) {
			result = branchName + ':' + result;
		}
		if (parentIndex > 0) {
			result += "p" + parentIndex;
		}
		return result;
	}
}
