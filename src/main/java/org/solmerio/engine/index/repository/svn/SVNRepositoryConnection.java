package org.solmerio.engine.index.repository.svn;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.base.RepositoryConnectionBase;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Connection to an SVN repository (via SVNKit). Without branching, everything
 * below the repository URL is one branch, the default branch. With branching,
 * the URL is expected to hold the standard layout: "trunk" is the default
 * branch and each folder below "branches" is a branch of that name; other
 * folders (e.g. "tags") are ignored. A commit tree node is created for each SVN
 * revision and branch that it changes; the revision names are the SVN revision
 * numbers. svn:externals are not supported.
 */
public class SVNRepositoryConnection extends RepositoryConnectionBase {

	/** The name of the default branch. */
	public static final String DEFAULT_BRANCH_NAME = "trunk";

	/** The folder holding the branches (with branching). */
	private static final String BRANCHES_FOLDER = "branches/";

	/** The repository URL. */
	private final String url;

	/** The SVN repository. */
	private final SVNRepository repository;

	/** The path of the URL's location relative to the repository root, starting with '/'. */
	private final String locationPath;

	/** The logger. */
	private final ILogger logger;

	/** The log entries read so far, by revision. */
	private final Map<Long, SVNLogEntry> logEntriesByRevision = new HashMap<>();

	/** Constructor. */
	public SVNRepositoryConnection(String connectionIdentifier, String url, String username, String password,
			IncludeExcludeAntPatternSupport codePatternSupport, String startDateOrRevision, String endDateOrRevision,
			boolean branchingEnabled, boolean enableExternals, IncludeExcludeAntPatternSupport externalsPatternSupport,
			IncludeExcludeRegexSupport branchPatternSupport, SvnLogCacheIndex logCacheIndex, ILogger logger)
			throws RepositoryException {
		super(connectionIdentifier, DEFAULT_BRANCH_NAME, codePatternSupport, new IncludeExcludeAntPatternSupport(),
				startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport);
		if (enableExternals) {
			throw new RepositoryException("svn:externals are not supported by this SVN connection.");
		}
		this.url = url;
		this.logger = logger;
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
		try {
			repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(StringUtils.stripSuffix(url, "/")));
			if (!StringUtils.isEmpty(username)) {
				repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(username,
						StringUtils.isEmpty(password) ? new char[0] : password.toCharArray()));
			}
			locationPath = StringUtils.stripSuffix(repository.getRepositoryPath(""), "/");
		} catch (SVNException e) {
			throw new RepositoryException("Cannot connect to SVN repository " + url, e);
		}
	}

	/**
	 * Returns the branch of the given path (relative to the location, no
	 * leading '/'), or null if the path belongs to no branch.
	 */
	private String getBranch(String relativePath) {
		if (!branchingEnabled) {
			return DEFAULT_BRANCH_NAME;
		}
		if (relativePath.equals(DEFAULT_BRANCH_NAME) || relativePath.startsWith(DEFAULT_BRANCH_NAME + "/")) {
			return DEFAULT_BRANCH_NAME;
		}
		if (relativePath.startsWith(BRANCHES_FOLDER) && relativePath.length() > BRANCHES_FOLDER.length()) {
			String branch = StringUtils.getFirstPart(relativePath.substring(BRANCHES_FOLDER.length()), '/');
			if (isBranchNameIncludedOrDefaultBranch(branch)) {
				return branch;
			}
		}
		return null;
	}

	/** Returns the path of the root of the given branch relative to the location. */
	private String getBranchRoot(String branch) {
		if (!branchingEnabled) {
			return "";
		}
		if (DEFAULT_BRANCH_NAME.equals(branch)) {
			return DEFAULT_BRANCH_NAME;
		}
		return BRANCHES_FOLDER + branch;
	}

	/** Returns the path relative to the location for the given path relative to the repository root. */
	private String toRelativePath(String repositoryPath) {
		if (!repositoryPath.startsWith(locationPath + "/")) {
			return null;
		}
		return repositoryPath.substring(locationPath.length() + 1);
	}

	/** Returns the path relative to the branch root for a path relative to the location. */
	private String toBranchPath(String relativePath, String branch) {
		String branchRoot = getBranchRoot(branch);
		if (branchRoot.isEmpty()) {
			return relativePath;
		}
		return StringUtils.stripPrefix(StringUtils.stripPrefix(relativePath, branchRoot), "/");
	}

	/** Returns the path relative to the location for a path relative to the branch root. */
	private String toLocationPath(String branchPath, String branch) {
		String branchRoot = getBranchRoot(branch);
		if (branchRoot.isEmpty()) {
			return branchPath;
		}
		if (branchPath.isEmpty()) {
			return branchRoot;
		}
		return branchRoot + "/" + branchPath;
	}

	/**
	 * Reads the log since the latest revision in the commit tree and adds a
	 * node for each revision and branch it changes, with the previous node of
	 * the branch as parent (for a new branch the latest node of the branch it
	 * was copied from).
	 */
	@Override
	protected boolean expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		Map<String, String> latestRevisionByBranch = new HashMap<>(commitTree.getLatestContainedRevisionByBranch());
		long fromRevision = 1;
		for (String revision : latestRevisionByBranch.values()) {
			fromRevision = Math.max(fromRevision, Long.parseLong(revision) + 1);
		}
		long startTimestamp = getTimestampForDateOrRevision(startDateOrRevision, 1);
		long endTimestamp = getTimestampForEndDateOrRevision(endDateOrRevision, Long.MAX_VALUE);
		try {
			long headRevision = repository.getLatestRevision();
			if (fromRevision > headRevision) {
				return true;
			}
			List<SVNLogEntry> entries = new ArrayList<>();
			repository.log(new String[] { "" }, fromRevision, headRevision, true, false, entries::add);
			for (SVNLogEntry entry : entries) {
				logEntriesByRevision.put(entry.getRevision(), entry);
				long timestamp = entry.getDate().getTime();
				if (timestamp < startTimestamp || timestamp > endTimestamp) {
					continue;
				}
				addNodes(commitTree, entry, timestamp, latestRevisionByBranch);
			}
			return true;
		} catch (SVNException e) {
			throw new RepositoryException("Cannot read the log of SVN repository " + url, e);
		}
	}

	/** Adds the nodes of the given log entry to the commit tree. */
	private void addNodes(ICommitTree commitTree, SVNLogEntry entry, long timestamp,
			Map<String, String> latestRevisionByBranch) {
		Map<String, String> copySourceBranchByBranch = new TreeMap<>();
		for (SVNLogEntryPath changedPath : entry.getChangedPaths().values()) {
			String relativePath = toRelativePath(changedPath.getPath());
			if (relativePath == null) {
				continue;
			}
			String branch = getBranch(relativePath);
			if (branch == null) {
				continue;
			}
			String copySourceBranch = null;
			if (changedPath.getCopyPath() != null && toRelativePath(changedPath.getCopyPath()) != null) {
				copySourceBranch = getBranch(toRelativePath(changedPath.getCopyPath()));
			}
			if (!copySourceBranchByBranch.containsKey(branch) || copySourceBranch != null) {
				copySourceBranchByBranch.put(branch, copySourceBranch);
			}
		}

		String revision = String.valueOf(entry.getRevision());
		for (Map.Entry<String, String> branchEntry : copySourceBranchByBranch.entrySet()) {
			String branch = branchEntry.getKey();
			String parentRevision = latestRevisionByBranch.get(branch);
			String parentBranch = branch;
			if (parentRevision == null && branchEntry.getValue() != null) {
				parentBranch = branchEntry.getValue();
				parentRevision = latestRevisionByBranch.get(parentBranch);
			}
			List<CommitTreeRevision> parents = Collections.emptyList();
			if (parentRevision != null) {
				parents = Collections.singletonList(new CommitTreeRevision(parentRevision, parentBranch));
			}
			commitTree.addNode(new CommitTreeRevision(revision, branch), timestamp, parents);
			latestRevisionByBranch.put(branch, revision);
		}
	}

	/** Returns the log entry of the given revision. */
	private SVNLogEntry getLogEntry(long revision) throws RepositoryException {
		SVNLogEntry entry = logEntriesByRevision.get(revision);
		if (entry != null) {
			return entry;
		}
		try {
			List<SVNLogEntry> entries = new ArrayList<>();
			repository.log(new String[] { "" }, revision, revision, true, false, entries::add);
			if (entries.isEmpty()) {
				throw new RepositoryException("No log entry for revision " + revision + " in " + url);
			}
			logEntriesByRevision.put(revision, entries.get(0));
			return entries.get(0);
		} catch (SVNException e) {
			throw new RepositoryException("Cannot read the log of revision " + revision + " in " + url, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Optional<Long> convertRevisionToTimestamp(String revision) throws RepositoryException {
		try {
			return Optional.of(getLogEntry(Long.parseLong(revision)).getDate().getTime());
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() {
		return url;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		Set<String> paths = new HashSet<>();
		String branch = revision.getBranchName();
		try {
			collectFiles(getBranchRoot(branch), "", Long.parseLong(revision.getRevision()), paths);
		} catch (SVNException e) {
			throw new RepositoryException("Cannot list files of " + revision + " in " + url, e);
		}
		return paths;
	}

	/**
	 * Adds the included files below the given directory (relative to the
	 * location) to the given paths, relative to the given root.
	 */
	private void collectFiles(String root, String directory, long revision, Set<String> paths) throws SVNException {
		String locationDirectory = root;
		if (!directory.isEmpty()) {
			locationDirectory = root.isEmpty() ? directory : root + "/" + directory;
		}
		Collection<SVNDirEntry> entries = new ArrayList<>();
		repository.getDir(locationDirectory, revision, null, entries);
		for (SVNDirEntry entry : entries) {
			String path = directory.isEmpty() ? entry.getName() : directory + "/" + entry.getName();
			if (entry.getKind() == SVNNodeKind.DIR) {
				collectFiles(root, path, revision, paths);
			} else if (entry.getKind() == SVNNodeKind.FILE && isIncluded(path)) {
				paths.add(path);
			}
		}
	}

	/**
	 * Returns the changes of the branch in the revision, from its log entry;
	 * added and deleted directories contribute all files below them.
	 */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		long revisionNumber = Long.parseLong(revision.getRevision());
		SVNLogEntry entry = getLogEntry(revisionNumber);
		String branch = revision.getBranchName();
		RepositoryChangeSet changeSet = new RepositoryChangeSet(revision.getRevision(), branch,
				entry.getDate().getTime(), entry.getAuthor(), entry.getMessage(), codePatternSupport,
				getTimestampForDateOrRevision(startDateOrRevision, 1));
		try {
			for (SVNLogEntryPath changedPath : new TreeMap<>(entry.getChangedPaths()).values()) {
				String relativePath = toRelativePath(changedPath.getPath());
				if (relativePath == null || !branch.equals(getBranch(relativePath))) {
					continue;
				}
				addChanges(changeSet, toBranchPath(relativePath, branch), branch, changedPath.getType(),
						revisionNumber);
			}
		} catch (SVNException e) {
			throw new RepositoryException("Cannot read the changes of " + revision + " in " + url, e);
		}
		return changeSet;
	}

	/** Adds the changes of the given changed path (relative to the branch root) to the change set. */
	private void addChanges(RepositoryChangeSet changeSet, String branchPath, String branch, char type,
			long revision) throws SVNException {
		ERepositoryChangeType changeType;
		long lookupRevision = revision;
		switch (type) {
		case SVNLogEntryPath.TYPE_ADDED:
			changeType = ERepositoryChangeType.ADD;
			break;
		case SVNLogEntryPath.TYPE_DELETED:
			changeType = ERepositoryChangeType.DELETE;
			lookupRevision = revision - 1;
			break;
		default:
			changeType = ERepositoryChangeType.EDIT;
			break;
		}
		SVNNodeKind kind = repository.checkPath(toLocationPath(branchPath, branch), lookupRevision);
		if (kind == SVNNodeKind.DIR && type == SVNLogEntryPath.TYPE_MODIFIED) {
			return;
		}
		if (kind == SVNNodeKind.DIR) {
			Set<String> paths = new HashSet<>();
			collectFiles(getBranchRoot(branch), branchPath, lookupRevision, paths);
			for (String path : paths) {
				changeSet.addChange(path, changeType == ERepositoryChangeType.EDIT ? ERepositoryChangeType.ADD
						: changeType);
			}
		} else if (!branchPath.isEmpty() && isIncluded(branchPath)) {
			changeSet.addChange(branchPath, changeType);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try {
			repository.getFile(toLocationPath(path, revision.getBranchName()),
					Long.parseLong(revision.getRevision()), null, content);
		} catch (SVNException e) {
			throw new RepositoryException("Cannot read " + path + " at " + revision + " in " + url, e);
		}
		return content.toByteArray();
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		SVNLogEntry entry = getLogEntry(Long.parseLong(revision.getRevision()));
		return new Pair<>(entry.getAuthor(), entry.getMessage());
	}

	/** Closes the session to the SVN server. */
	@Override
	public void close() throws RepositoryException {
		logger.debug("Closing SVN session to " + url);
		repository.closeSession();
	}
}
