package org.solmerio.engine.index.repository.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.option.FileSystemAccessOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Implementation of a {@link IRepositoryConnection} for a file system directory.
 */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** The author for CommitEntries. */
	public static final String CHANGE_SET_AUTHOR = "Melnevo";

	/** The message for CommitEntries. */
	public static final String CHANGE_SET_MESSAGE = "File system import/update ";

	/** Timestamp for which the current changes are collected. */
	private final long timestamp;

	/** The base directory. */
	private final File baseDirectory;

	/** Cache index for base directory. */
	private final IStore rawCacheIndex;

	/** The change set at the current timestamp (may be <code>null</code>). */
    private RepositoryChangeSet changeSet;

	/** Whether this connection belongs to a hidden element connector. */
	private final boolean hiddenElementConnector;

	/** The server options, used to validate file system access. */
	private final ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	public FileSystemRepositoryConnection(String connectionIdentifier, String defaultBranchName,
											 File baseDirectory, IncludeExcludeAntPatternSupport codePatternSupport,
											 IncludeExcludeAntPatternSupport testCodePatternSupport, String startDateOrRevision, String endDateOrRevision,
											 boolean branchingEnabled, IncludeExcludeRegexSupport branchPatternsSupport, long timestamp,
											 IStore fileSystemCacheIndex, boolean hiddenElementConnector, ServerOptionIndex serverOptionIndex) {
        super(connectionIdentifier, defaultBranchName, codePatternSupport, testCodePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternsSupport);
		this.baseDirectory = baseDirectory;
		this.timestamp = timestamp;
		this.rawCacheIndex = fileSystemCacheIndex;
		this.hiddenElementConnector = hiddenElementConnector;
		this.serverOptionIndex = serverOptionIndex;
	}

	/** {@inheritDoc} */
	@Override
	public boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		String latestRevision = commitTree.getLatestContainedRevisionByBranch().get(defaultBranchName);
		// the first change of a hidden element connector is stored at a fixed
		// early timestamp
		long usedTimestamp = timestamp;
		// The fixed value applies only while the default branch has no revision in the tree. Once
		// it has one, later runs use the connection's timestamp.
		if (latestRevision == null && hiddenElementConnector) {
			usedTimestamp = 2L;
		}
		// The revision name is the decimal timestamp, e.g. 1700000000000 becomes "1700000000000".
		// openCacheIndex parses it back with Long.valueOf.
		String revision = String.valueOf(usedTimestamp);
		try {
			FileSystemCacheIndex fileSystemCacheIndex = openCacheIndex(revision, true);
			// This sets or clears the changeSet field checked below. Cache entries are written at
			// this revision even if it later proves to be in the tree already.
			updateCache(fileSystemCacheIndex);

			if (changeSet == null) {
				// no changes found for this timestamp
				return true;
			}

			CommitTreeRevision commitTreeRevision = new CommitTreeRevision(revision, defaultBranchName);
            List<CommitTreeRevision> parentRevisions = createParentRevisionsList(latestRevision);
            // This stops the same revision being added twice. Only the single parent, the branch's
            // latest revision, is compared.
            if (parentRevisions.contains(commitTreeRevision)) {
				// changes have been included into the commit tree already
				return true;
			}

			// The change set is stored only for nodes actually added, and getChangeSet later reads
			// it back.
			fileSystemCacheIndex.setChangeSet(changeSet);
			// The node time is always the connection's timestamp, even when the revision name is
			// the fixed early value.
			commitTree.addNode(commitTreeRevision, timestamp, parentRevisions);
			return true;
		} catch (StorageException e) {
			throw new RepositoryException("Unable to write changeset for revision: " + revision, e);
		}
	}

	/** Creates a list with the latest revision. */
    private List<CommitTreeRevision> createParentRevisionsList(String revision) {
		// With no earlier revision the node becomes a root without parents.
		if (revision == null) {
			return Collections.emptyList();
		}

		return Collections.singletonList(new CommitTreeRevision(revision, defaultBranchName));
	}

	/** Updates the file content cache. */
	private void updateCache(FileSystemCacheIndex fileSystemCacheIndex) throws RepositoryException {
		try {
			List<FileSystemCacheEntry> cacheEntries = fileSystemCacheIndex.getFileSystemCacheEntries(baseDirectory
					.getAbsolutePath());
			Set<String> relativeFilePathsFromCache = new HashSet<>();
			for (FileSystemCacheEntry entry : cacheEntries) {
				relativeFilePathsFromCache.add(entry.getPath());
			}
			// The change set must exist before the cache methods run, because addChangeToCache
			// adds to it.
			changeSet = createEmptyChangeSet();
			// New files go first. The cached entry list was read beforehand, so files added here
			// are not rechecked as modified.
			cacheNewFiles(relativeFilePathsFromCache, fileSystemCacheIndex);
			cacheModifiedOrDeletedFiles(cacheEntries, fileSystemCacheIndex);
		} catch (StorageException | IOException e) {
			// On failure no partial change set survives, though cache entries already written
			// stay.
			changeSet = null;
			throw new RepositoryException(e);
		}

		// An empty change set becomes null, which expandCommitTreeNodes reads as "no changes".
		if (changeSet.isEmpty()) {
			changeSet = null;
		}
	}

	/** Creates an empty changeSet. */
    private RepositoryChangeSet createEmptyChangeSet() {
        // It is built from the connection timestamp only. Every change set of one connection
        // therefore carries the same revision name, author and message.
        return new RepositoryChangeSet(String.valueOf(timestamp), defaultBranchName, timestamp, CHANGE_SET_AUTHOR,
				getCommitMessage(), codePatternSupport, timestamp);
	}

	/** Returns the commit message. */
	private String getCommitMessage() {
		// Date.toString uses the JVM's default time zone, so the message text depends on it.
		return CHANGE_SET_MESSAGE + "<" + new Date(timestamp).toString() + ">.";
	}

	/** Add new files to the cache */
	private void cacheNewFiles(Set<String> relativeFilePathsFromCache, FileSystemCacheIndex fileSystemCacheIndex)
			throws IOException, StorageException, RepositoryException {

		FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);

		for (File file : getIncludedFiles()) {
			String filename = getRelativePath(file, baseDirectory);
			// Already cached files are skipped here. Edits and deletions of them are found by
			// cacheModifiedOrDeletedFiles.
			if (relativeFilePathsFromCache.contains(filename)) {
				continue;
			}

			Path filePath = baseDirectory.toPath().resolve(filename);
			// Access is validated before each new file's content is read.
			filesystemAccessOption.validateRepositoryAccess(filePath);

			byte[] content = FileSystemUtils.readFileBinary(file);
			addChangeToCache(filename, ERepositoryChangeType.ADD, content, FileSystemUtils.getLastModifiedTimestamp(file), fileSystemCacheIndex);
		}
	}

	/** Detect modified or deleted files and update the cache for these */
	private void cacheModifiedOrDeletedFiles(List<FileSystemCacheEntry> cachedEntries,
			FileSystemCacheIndex fileSystemCacheIndex) throws StorageException, IOException {
		for (FileSystemCacheEntry entry : cachedEntries) {
			File fileFromFS = new File(baseDirectory, entry.getPath());

			// Only existence counts. A cached file that still exists but no longer passes the
			// include patterns is compared as usual, not deleted.
			if (!fileFromFS.exists()) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.DELETE, null, null, fileSystemCacheIndex);
				continue;
			}

			cacheModifiedFile(entry, fileFromFS, fileSystemCacheIndex);
		}
	}

	/** Update file cache for file which has potentially been modified */
	private void cacheModifiedFile(FileSystemCacheEntry entry, File fileFromFS,
			FileSystemCacheIndex fileSystemCacheIndex) throws IOException, StorageException {
		long lastModifiedTimestamp = FileSystemUtils.getLastModifiedTimestamp(fileFromFS);

		// The modification time is a cheap pre-check. If the content is unchanged despite a new
		// time, no edit is recorded and the old entry, with its old time, is kept.
		if (lastModifiedTimestamp != entry.getLastModified()) {
			byte[] content = FileSystemUtils.readFileBinary(fileFromFS);
			if (!Arrays.equals(content, entry.getContents())) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.EDIT, content, lastModifiedTimestamp, fileSystemCacheIndex);
			}
		}
	}

	/** Adds a fileChange to the change set and updates the content cache. */
	private void addChangeToCache(String relativeFilePath, ERepositoryChangeType changeType, byte[] content, Long lastModified,
			FileSystemCacheIndex fileSystemCacheIndex) throws StorageException {
		// update the cache index
		if (changeType == ERepositoryChangeType.DELETE) {
			// For deletions the content and time are null; they are used only when writing an
			// entry.
			fileSystemCacheIndex.removeFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath);
		} else {
			FileSystemCacheEntry entry = new FileSystemCacheEntry(relativeFilePath, content, lastModified);
			fileSystemCacheIndex.setFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath, entry);
		}

		changeSet.addChange(relativeFilePath, changeType);
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	/** Returns all included files */
	private List<File> getIncludedFiles() {
		// Only regular files whose relative path passes isIncluded, i.e. the patterns and the
		// license, are listed.
		return FileSystemUtils.listFilesRecursively(baseDirectory,
				file -> file.isFile() && isIncluded(getRelativePath(file, baseDirectory)));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) {
		List<File> files = getIncludedFiles();
		Set<String> result = new HashSet<>();
		for (File file : files) {
			result.add(getRelativePath(file, baseDirectory));
		}
		return result;
	}

    /**
	 * Return the relative file name with given file and base directory. The result is always normalized to use the file
	 * separator <code>/</code>
	 */
    static String getRelativePath(File file, File baseDirectory) {
		Path absolutePath = file.toPath();
		Path basePath = baseDirectory.toPath();

		try {
			// relativize may fail if only one of the paths contains
			// symlinks, so real paths are used
			absolutePath = absolutePath.toRealPath();
			basePath = basePath.toRealPath();
		} catch (IOException e) {
			// the relativize might fail below
		}

		// relativize throws IllegalArgumentException when the paths differ in kind, e.g. one
		// absolute and one relative. Base /repo with file /repo/src/A.java gives "src/A.java".
		Path relativePath = basePath.relativize(absolutePath);
		return FileSystemUtils.normalizeSeparators(relativePath.toString());
	}

	/** Opens the cache index. */
	private FileSystemCacheIndex openCacheIndex(String revision, boolean readWrite) throws StorageException {
		HistoryAccessOption historyAccess;
		if (readWrite) {
            // The revision must be a decimal number, because it is parsed with Long.valueOf.
            historyAccess = HistoryAccessOption.readHeadWriteTimestamp(defaultBranchName, Long.valueOf(revision));
		} else {
            historyAccess = HistoryAccessOption.readTimestamp(defaultBranchName, Long.valueOf(revision));
		}
		return new FileSystemCacheIndex(historyAccess.createStore(rawCacheIndex, new SchemaEntry(
				FileSystemCacheIndex.class)));
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		try {
			FileSystemCacheEntry entry = openCacheIndex(revision.getRevision(), false).getFileSystemCacheEntry(
					baseDirectory.getAbsolutePath(), path);

			// A path missing from the cache at that revision fails the assertion instead of
			// yielding null.
			CCSMAssert.isNotNull(entry, "File " + path + " not found at revision " + revision + ".");

			return entry.getContents();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the change set stored in the cache index. */
	@Override
    public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			// parentRevision is ignored. Only the change set stored for this revision is returned.
			return openCacheIndex(revision.getRevision(), false).getChangeSet();
		} catch (StorageException e) {
			throw new RepositoryException("Unable to load changest for revision: " + revision, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		// Every revision gets the same author and a message built from this connection's
		// timestamp, whatever revision is asked for.
		return new Pair<>(CHANGE_SET_AUTHOR, getCommitMessage());
	}
}
