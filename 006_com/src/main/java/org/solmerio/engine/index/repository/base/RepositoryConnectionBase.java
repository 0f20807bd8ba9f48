package org.solmerio.engine.index.repository.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for {@link IRepositoryConnection}s. */
public abstract class RepositoryConnectionBase implements IRepositoryConnection {

	/** Whether branching support is active. */
	protected final boolean branchingEnabled;

	/** Pattern support holding the include and exclude patterns. */
	protected final IncludeExcludeAntPatternSupport codePatternSupport;

	/** Pattern support holding the test code include and exclude patterns. */
	protected final IncludeExcludeAntPatternSupport testCodePatternSupport;

	/** Pattern support to match branch names */
	protected final IncludeExcludeRegexSupport branchPatternSupport;

	/** See {@link #getTimestampForDateOrRevision} */
	protected final String startDateOrRevision;
	/** See {@link #getTimestampForEndDateOrRevision} */
	protected final String endDateOrRevision;
	/** Identifier of this connection for uniquely identifying its contents */
	protected final String connectionIdentifier;

	/** The name of the default branch to process for this connector. */
	protected final String defaultBranchName;

	/** Constructor. */
	protected RepositoryConnectionBase(String connectionIdentifier,
			String defaultBranchName, IncludeExcludeAntPatternSupport codePatternSupport,
			IncludeExcludeAntPatternSupport testCodePatternSupport,
			String startDateOrRevision, String endDateOrRevision, boolean branchesEnabled,
			IncludeExcludeRegexSupport branchRegexSupport) {
		// The identifier and default branch name must be non-empty. The identifier keeps this
		// connection's contents apart, and the default branch is the only branch counted when
		// branching is off.
		CCSMAssert.isFalse(StringUtils.isEmpty(connectionIdentifier),
				"connection identifier must not be empty");
		CCSMAssert.isFalse(StringUtils.isEmpty(defaultBranchName), "default branch name must not be empty");
		this.defaultBranchName = defaultBranchName;
		this.connectionIdentifier = connectionIdentifier;
		this.codePatternSupport = codePatternSupport;
		this.testCodePatternSupport = testCodePatternSupport;
		this.startDateOrRevision = startDateOrRevision;
		this.endDateOrRevision = endDateOrRevision;
		this.branchingEnabled = branchesEnabled;
		this.branchPatternSupport = branchRegexSupport;
	}

	/** Returns the pattern support holding the code include and exclude patterns. */
	public IncludeExcludeAntPatternSupport getCodePatternSupport() {
		return codePatternSupport;
	}

	/** Returns the pattern support matching branch names. */
	public IncludeExcludeRegexSupport getBranchPatternSupport() {
		return branchPatternSupport;
	}

	/** Returns whether branching support is active. */
	public boolean isBranchingEnabled() {
		return branchingEnabled;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isIncluded(String path) {
		return isIncluded(codePatternSupport, path);
	}

	/**
	 * Returns whether a repository with the code patterns includes the path in its content (as do the files of a
	 * pre-commit upload to its project).
	 */
	public static boolean isIncluded(IncludeExcludeAntPatternSupport codePatternSupport, String path) {
		ELanguage language = ELanguage.fromFileExtension(path);
		// Both checks must pass: the path must match the code patterns, and the language derived
		// from its file extension must be licensed.
		return codePatternSupport.isIncluded(path) && LicenseManager.getInstance().isLicensed(language);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isTestCode(String path) {
		// With no test include patterns, no path counts as test code, whatever the exclude
		// patterns are.
		return !testCodePatternSupport.getIncludePatterns().isEmpty()
				&& testCodePatternSupport.isIncluded(path);
	}

	/** {@inheritDoc} */
	@Override
	public final boolean expandCommitTree(ICommitTree commitTree) throws RepositoryException {
		// The expansion must run before the live branch update, so that branch names are collected
		// from the nodes just added. The expansion's result is returned unchanged.
		boolean fullyExpanded = expandCommitTreeNodes(commitTree);
		updateLiveBranches(commitTree);
		return fullyExpanded;
	}

	/** Expands the commit tree's nodes. */
	protected abstract boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException;

	/** Updates the live branches of the given commit tree. */
	protected void updateLiveBranches(ICommitTree commitTree) throws RepositoryException {
		// Live branches are every branch name found on any node of the tree. The set collapses
		// duplicates.
		commitTree.setLiveBranchNames(commitTree.getAllNodes().stream().map(node -> node.getRevision().getBranchName()).collect(Collectors.toSet()));
	}

	/**
	 * Returns the timestamp in milliseconds corresponding to the provided date string or revision identifier, or
	 * <code>defaultValue</code> if the string is empty or does not convert to neither a timestamp nor a valid
	 * revision.
	 */
	protected long getTimestampForDateOrRevision(String dateOrRevision, long defaultValue) throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue,
				commitDateOrRevision -> ConnectorUtils.getTimestampForDate(commitDateOrRevision));
	}

	/**
	 * Returns the timestamp in milliseconds corresponding to the provided date string or revision identifier for
	 * the end of the day interval, or <code>defaultValue</code> if the string is empty or does not convert to neither a timestamp nor a valid
	 * revision.
	 */
	protected long getTimestampForEndDateOrRevision(String dateOrRevision, long defaultValue) throws RepositoryException {
		return getTimestamp(dateOrRevision, defaultValue,
				commitDateOrRevision -> ConnectorUtils.getTimestampForEndDate(commitDateOrRevision));
	}

	private long getTimestamp(String dateOrRevision, long defaultValue,
							  Function<String, Optional<Long>> dateToTimestampConverter) throws RepositoryException {
		// For null or empty input the default is returned without calling the converter.
		if (StringUtils.isEmpty(dateOrRevision)) {
			return defaultValue;
		}

		// The date reading is tried first, so a revision name that also parses as a date is taken
		// as a date.
		Optional<Long> optionalDate = dateToTimestampConverter.apply(dateOrRevision);
		if (optionalDate.isPresent()) {
			return optionalDate.get();
		}

		// if we reach here, dateOrRevision should be interpreted as a
		// revision
		return convertRevisionToTimestamp(dateOrRevision).orElse(defaultValue);
	}


	/**
	 * Converts the provided repository revision to a timestamp. If this cannot be done, returns an empty optional.
	 */
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		// No revision resolves here, so any string that is not a date ends in the caller's default
		// value.
		return Optional.empty();
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectionIdentifier() {
		return connectionIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws RepositoryException {
		// default implementation: do nothing
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		// Results follow the order of the paths. Each path is read on its own, and the first
		// failing read aborts the whole call.
		List<byte[]> result = new ArrayList<>(paths.size());
		for (String path : paths) {
			result.add(getContent(path, revision));
		}
		return result;
	}

	/**
	 * Return the content of a single file. Subclasses that support this need to implement it. Otherwise an
	 * {@link UnsupportedOperationException} will be thrown.
	 */
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		// The list variant delegates here, so it throws too unless this method is overridden.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/**
	 * Returns whether the given branch is the default branch (and not explicitly excluded) or is included by the
	 * branch patterns. Without branching support, only the default branch counts.
	 */
	public boolean isBranchNameIncludedOrDefaultBranch(String branchName) {
		// Objects.equals tolerates a null branch name, which never matches the required non-empty
		// default.
		boolean isDefaultBranch = Objects.equals(getDefaultBranchName(), branchName);
		// Without branching support the branch patterns are ignored entirely.
		if (!branchingEnabled) {
			return isDefaultBranch;
		}

		if (isDefaultBranch) {
			// An include pattern is not needed for the default branch. With branching on, only an
			// exclude pattern that explicitly names it can drop it.
			return !branchPatternSupport.isExplicitlyExcluded(branchName);
		}

		// Branches other than the default depend on the branch patterns alone. Subclasses can
		// change this by overriding isBranchNameIncluded.
		return isBranchNameIncluded(branchName);
	}

	/** Checks if the given branch name is included, according to the defined branch patterns. */
	protected boolean isBranchNameIncluded(String branchName) {
		return branchPatternSupport.isIncluded(branchName);
	}

}
