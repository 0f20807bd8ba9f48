package com.melnevo.service.testgap.method_history;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Builds {@link UserResolvedMethodHistoryEntry}s: the mandatory data is given to the constructor, the optional origin
 * (for moved or renamed methods) and test partition (for test executions) via setters.
 */
public class UserResolvedMethodHistoryEntryBuilder {

	/** The commit of the entry. */
	private final CommitDescriptor commit;

	/** The uniform path of the method. */
	private final String uniformPath;

	/** The region of the method. */
	private final OffsetBasedRegion region;

	/** The first line of the method. */
	private final int startLine;

	/** The name of the method. */
	private final String methodName;

	/** The repository log entry of the commit. */
	private final RepositoryLogEntry repositoryLog;

	/** How the method changed. */
	private final EMethodChangeType methodChangeType;

	/** The path the method came from, or <code>null</code>. */
	private String originPath;

	/** The name the method had before, or <code>null</code>. */
	private String originMethodName;

	/** The coverage partition of a test execution, or <code>null</code>. */
	private String testPartition;

	/** Constructor. */
	public UserResolvedMethodHistoryEntryBuilder(CommitDescriptor commit, String uniformPath, OffsetBasedRegion region,
			int startLine, String methodName, RepositoryLogEntry repositoryLog, EMethodChangeType methodChangeType) {
		this.commit = commit;
		this.uniformPath = uniformPath;
		this.region = region;
		this.startLine = startLine;
		this.methodName = methodName;
		this.repositoryLog = repositoryLog;
		this.methodChangeType = methodChangeType;
	}

	/** Sets the path the method came from. */
	public UserResolvedMethodHistoryEntryBuilder setOriginPath(String originPath) {
		this.originPath = originPath;
		return this;
	}

	/** Sets the name the method had before. */
	public UserResolvedMethodHistoryEntryBuilder setOriginMethodName(String originMethodName) {
		this.originMethodName = originMethodName;
		return this;
	}

	/** Sets the coverage partition of a test execution. */
	public UserResolvedMethodHistoryEntryBuilder setTestPartition(String testPartition) {
		this.testPartition = testPartition;
		return this;
	}

	/** Builds the entry, resolving the author with the given lookup. */
	public UserResolvedMethodHistoryEntry build(UserAliasLookup userAliasLookup) {
		return new UserResolvedMethodHistoryEntry(commit, uniformPath, region, startLine, methodName, repositoryLog,
				methodChangeType, originPath, originMethodName, testPartition, userAliasLookup);
	}
}
