package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Connection to a multi-version file system repository: each visible
 * subdirectory of the base directory holds one version of the files, and its
 * numeric name is the timestamp of that version (see
 * {@link MultiVersionFileSystemCommit}). The versions form a linear history on
 * a single branch; the revision of a version is its directory name.
 */
public class MultiVersionFileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** The branch all versions are placed on. */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/** The author of all commits. */
	public static final String CHANGE_SET_AUTHOR = "Melnevo";

	/** The message prefix of all commits. */
	public static final String CHANGE_SET_MESSAGE = "Multi-version file system import of directory ";

	/** The base directory holding one subdirectory per version. */
	private final File baseDirectory;

	/** Constructor. */
	public MultiVersionFileSystemRepositoryConnection(String connectionIdentifier, File baseDirectory,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternSupport) {
		super(connectionIdentifier, DEFAULT_BRANCH_NAME, codePatternSupport, new IncludeExcludeAntPatternSupport(),
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport);
		this.baseDirectory = baseDirectory;
	}

	/**
	 * Constructor from the step parameters; every path is code. Fails if the server options do not allow reading the
	 * base directory.
	 */
	public MultiVersionFileSystemRepositoryConnection(RepositoryConnectorBaseParameterStep parameters,
			File baseDirectory, ServerOptionIndex serverOptionIndex) throws RepositoryException {
		this(parameters.getConnectionIdentifier(), baseDirectory, new IncludeExcludeAntPatternSupport(),
				parameters.getStartDateOrRevision(), parameters.getEndDateOrRevision(), parameters.isBranchingEnabled(),
				parameters.getBranchPatternSupport());
		try {
			FileSystemAccessOption.getOption(serverOptionIndex).validateRepositoryAccess(baseDirectory.toPath());
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Cannot check the access to " + baseDirectory, e);
		}
	}

	/**
	 * Adds all versions newer than the latest revision of the commit tree (and
	 * within the configured start and end) to the tree, each with the previous
	 * version as parent.
	 */
	@Override
	protected boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		long startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 1);
		long endTimestamp = getTimestampForEndDateOrRevision(endDateOrRevision, Long.MAX_VALUE);

		String latestRevision = commitTree.getLatestContainedRevisionByBranch().get(defaultBranchName);
		long latestTimestamp = Long.MIN_VALUE;
		if (latestRevision != null) {
			latestTimestamp = new MultiVersionFileSystemCommit(latestRevision).getTimestamp();
		}

		String parentRevision = latestRevision;
		for (MultiVersionFileSystemCommit commit : getCommits()) {
			long timestamp = commit.getTimestamp();
			if (timestamp <= latestTimestamp || timestamp < startTimestamp || timestamp > endTimestamp) {
				continue;
			}
			List<CommitTreeRevision> parentRevisions = Collections.emptyList();
			if (parentRevision != null) {
				parentRevisions = Collections.singletonList(new CommitTreeRevision(parentRevision, defaultBranchName));
			}
			commitTree.addNode(new CommitTreeRevision(commit.getDirectoryName(), defaultBranchName), timestamp,
					parentRevisions);
			parentRevision = commit.getDirectoryName();
		}
		return true;
	}

	/** Returns the versions of the repository, ordered by timestamp. */
	private Set<MultiVersionFileSystemCommit> getCommits() throws RepositoryException {
		Set<MultiVersionFileSystemCommit> commits = new TreeSet<>();
		File[] directories = baseDirectory.listFiles(file -> file.isDirectory() && !file.isHidden());
		if (directories == null) {
			return commits;
		}
		for (File directory : directories) {
			commits.add(new MultiVersionFileSystemCommit(directory.getName()));
		}
		return commits;
	}

	/** Returns the directory of the given revision. */
	private File getRevisionDirectory(CommitTreeRevision revision) {
		return new File(baseDirectory, revision.getRevision());
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	/** Returns the included file paths (relative, with '/') of the given revision directory. */
	private Set<String> getIncludedPaths(File revisionDirectory) {
		Set<String> result = new HashSet<>();
		if (!revisionDirectory.isDirectory()) {
			return result;
		}
		Path basePath = revisionDirectory.toPath();
		for (File file : FileSystemUtils.listFilesRecursively(revisionDirectory, File::isFile)) {
			String path = FileSystemUtils.normalizeSeparators(basePath.relativize(file.toPath()).toString());
			if (isIncluded(path)) {
				result.add(path);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) {
		return getIncludedPaths(getRevisionDirectory(revision));
	}

	/**
	 * Compares the files of the revision with those of the parent revision (none
	 * for a root) and returns the added, edited and deleted paths.
	 */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(revision.getRevision());
		RepositoryChangeSet changeSet = new RepositoryChangeSet(revision.getRevision(), defaultBranchName,
				commit.getTimestamp(), CHANGE_SET_AUTHOR, CHANGE_SET_MESSAGE + revision.getRevision(),
				codePatternSupport, commit.getTimestamp());

		File directory = getRevisionDirectory(revision);
		Set<String> paths = getIncludedPaths(directory);
		Set<String> parentPaths = new HashSet<>();
		File parentDirectory = null;
		if (parentRevision != null) {
			parentDirectory = getRevisionDirectory(parentRevision);
			parentPaths = getIncludedPaths(parentDirectory);
		}

		try {
			for (String path : new TreeSet<>(paths)) {
				if (!parentPaths.contains(path)) {
					changeSet.addChange(path, ERepositoryChangeType.ADD);
				} else if (!Arrays.equals(FileSystemUtils.readFileBinary(new File(directory, path)),
						FileSystemUtils.readFileBinary(new File(parentDirectory, path)))) {
					changeSet.addChange(path, ERepositoryChangeType.EDIT);
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		List<String> deletedPaths = new ArrayList<>(parentPaths);
		deletedPaths.removeAll(paths);
		Collections.sort(deletedPaths);
		for (String path : deletedPaths) {
			changeSet.addChange(path, ERepositoryChangeType.DELETE);
		}
		return changeSet;
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		File file = new File(getRevisionDirectory(revision), path);
		try {
			return FileSystemUtils.readFileBinary(file);
		} catch (IOException e) {
			throw new RepositoryException("File " + path + " not found at revision " + revision + ".", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		return new Pair<>(CHANGE_SET_AUTHOR, CHANGE_SET_MESSAGE + revision.getRevision());
	}
}
