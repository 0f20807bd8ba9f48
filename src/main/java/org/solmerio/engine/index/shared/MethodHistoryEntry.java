package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An entry of the history of a method: how the method (in a file and region) was changed or tested at a commit,
 * together with the repository log entry of the commit and, for renamed or moved methods, the origin.
 */
@ExportToJavaScript
public class MethodHistoryEntry implements Serializable, Comparable<MethodHistoryEntry> {

	/** Version of this class for serialization. */
	private static final long serialVersionUID = 1;

	/** Orders entries by time, then by type of change, then by location and test partition. */
	private static final Comparator<MethodHistoryEntry> ORDER = Comparator
			.comparingLong((MethodHistoryEntry entry) -> entry.commit.getTimestamp())
			.thenComparing(entry -> entry.methodChangeType)
			.thenComparing(entry -> entry.uniformPath, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(entry -> entry.methodName, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(entry -> entry.testPartition, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(entry -> entry.commit.getBranchName(), Comparator.nullsFirst(Comparator.naturalOrder()));

	/** The commit. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The uniform path of the file containing the method. */
	@JsonProperty("uniformPath")
	private final String uniformPath;

	/** The region of the method in the file. */
	@JsonProperty("region")
	private final OffsetBasedRegion region;

	/** The line the method starts at. */
	@JsonProperty("startLine")
	private final int startLine;

	/** The name of the method. */
	@JsonProperty("methodName")
	private final String methodName;

	/** The repository log entry of the commit. */
	@JsonProperty("repositoryLog")
	private final RepositoryLogEntry repositoryLog;

	/** How the method changed. */
	@JsonProperty("methodChangeType")
	private final EMethodChangeType methodChangeType;

	/** The path of the origin of a moved method, or {@code null}. */
	@JsonProperty("originPath")
	private final String originPath;

	/** The name of the origin of a renamed method, or {@code null}. */
	@JsonProperty("originMethodName")
	private final String originMethodName;

	/** The partition of the test execution for tested methods, or {@code null}. */
	@JsonProperty("testPartition")
	private final String testPartition;

	/** Creates an entry. */
	public MethodHistoryEntry(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region, int startLine,
			String methodName, RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType,
			String originPath, String originMethodName, String testPartition) {
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.region = region;
		this.startLine = startLine;
		this.methodName = methodName;
		this.repositoryLog = repositoryLog;
		this.methodChangeType = methodChangeType;
		this.originPath = originPath;
		this.originMethodName = originMethodName;
		this.testPartition = testPartition;
	}

	/** Returns the commit. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the repository identifier of the commit's log entry ({@code null} without log entry). */
	public String getRepositoryIdentifier() {
		if (repositoryLog == null) {
			return null;
		}
		return repositoryLog.getRepositoryIdentifier();
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MethodHistoryEntry other) {
		return ORDER.compare(this, other);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof MethodHistoryEntry && compareTo((MethodHistoryEntry) obj) == 0;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(commit, methodChangeType, uniformPath, methodName, testPartition);
	}
}
