package com.melnevo.index.gitbridge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Function;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.util.FileUtils;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Imports files (e.g. extracted from ZIP exports) into a local Git repository
 * and commits them: writes and reads files in the work tree, stages them and
 * commits with a given author and time. The repository is created if it does
 * not exist. After a failure, the work tree and index can be reset to the
 * revision recorded by {@link #useHeadAsResetRevision()}.
 */
public class ZipToGitImporter implements AutoCloseable {

	/** The Git API of the repository. */
	private final Git git;

	/** The revision that {@link #resetGit()} resets to, or null for an empty repository. */
	private ObjectId resetRevision;

	/** Transforms the paths of imported files to work tree paths; identity if not set. */
	private Function<String, String> pathTransformation = Function.identity();

	/**
	 * Constructor: opens the Git repository in the given directory or creates
	 * it there.
	 */
	public ZipToGitImporter(CanonicalFile gitRepository) throws GitBridgeException {
		try {
			if (new File(gitRepository, Constants.DOT_GIT).isDirectory()) {
				git = Git.open(gitRepository);
			} else {
				git = Git.init().setDirectory(gitRepository).call();
			}
		} catch (IOException | GitAPIException e) {
			throw new GitBridgeException("Cannot open or create Git repository at " + gitRepository, e);
		}
	}

	/** Returns the repository. */
	private Repository getRepository() {
		return git.getRepository();
	}

	/** Returns the work tree of the repository. */
	public File getWorkTree() {
		return getRepository().getWorkTree();
	}

	/** Returns the id of the HEAD commit, or null if the repository has no commit yet. */
	private ObjectId resolveHead() throws GitBridgeException {
		try {
			return getRepository().resolve(Constants.HEAD);
		} catch (IOException e) {
			throw new GitBridgeException("Cannot resolve HEAD of " + getWorkTree(), e);
		}
	}

	/** Returns whether the repository has no commit yet. */
	public boolean isInitialRepository() throws GitBridgeException {
		return resolveHead() == null;
	}

	/** Returns the commit time of the HEAD commit. */
	public Instant getLastCommitTime() throws GitBridgeException {
		ObjectId head = resolveHead();
		if (head == null) {
			throw new GitBridgeException("Repository " + getWorkTree() + " has no commit.");
		}
		try (RevWalk revWalk = new RevWalk(getRepository())) {
			return revWalk.parseCommit(head).getCommitterIdent().getWhen().toInstant();
		} catch (IOException e) {
			throw new GitBridgeException("Cannot read HEAD commit of " + getWorkTree(), e);
		}
	}

	/** Records the current HEAD as the revision that {@link #resetGit()} resets to. */
	public void useHeadAsResetRevision() throws GitBridgeException {
		resetRevision = resolveHead();
	}

	/** Sets the transformation of the paths of imported files to work tree paths. */
	public void setPathTransformation(Function<String, String> pathTransformation) {
		this.pathTransformation = pathTransformation;
	}

	/** Returns the work tree path for the given path of an imported file. */
	public String transformPath(String path) {
		return pathTransformation.apply(path);
	}

	/**
	 * Resets index and work tree to the reset revision (or to an empty index if
	 * there is none) and removes untracked files.
	 */
	public void resetGit() throws GitBridgeException {
		try {
			if (resetRevision != null) {
				git.reset().setMode(ResetType.HARD).setRef(resetRevision.getName()).call();
			} else {
				DirCache dirCache = getRepository().lockDirCache();
				try {
					dirCache.clear();
					dirCache.write();
					dirCache.commit();
				} finally {
					dirCache.unlock();
				}
			}
			git.clean().setCleanDirectories(true).setIgnore(false).call();
		} catch (GitAPIException | IOException e) {
			throw new GitBridgeException("Cannot reset Git repository at " + getWorkTree(), e);
		}
	}

	/**
	 * Checks that the work tree has no changes that are not committed.
	 *
	 * @throws GitBridgeException
	 *             naming the given file that was processed, if it has.
	 */
	public void checkCleanWorkTree(String processedFileName) throws GitBridgeException {
		Status status;
		try {
			status = git.status().call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot determine status of " + getWorkTree(), e);
		}
		if (!status.isClean()) {
			Set<String> changedPaths = new TreeSet<>(status.getUncommittedChanges());
			changedPaths.addAll(status.getUntracked());
			throw new GitBridgeException("Work tree " + getWorkTree() + " is not clean after processing "
					+ processedFileName + ". Changed paths: " + changedPaths);
		}
	}

	/** Returns the paths changed by the commits committed after the given time. */
	public Set<String> getChangedFilesSince(Instant time) throws GitBridgeException {
		Set<String> changedPaths = new TreeSet<>();
		ObjectId head = resolveHead();
		if (head == null) {
			return changedPaths;
		}
		try (RevWalk revWalk = new RevWalk(getRepository());
				DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE);
				ObjectReader reader = getRepository().newObjectReader()) {
			diffFormatter.setRepository(getRepository());
			revWalk.markStart(revWalk.parseCommit(head));
			for (RevCommit commit : revWalk) {
				if (!commit.getCommitterIdent().getWhen().toInstant().isAfter(time)) {
					continue;
				}
				AbstractTreeIterator parentTree = new EmptyTreeIterator();
				if (commit.getParentCount() > 0) {
					parentTree = new CanonicalTreeParser(null, reader,
							revWalk.parseCommit(commit.getParent(0)).getTree());
				}
				for (DiffEntry entry : diffFormatter.scan(parentTree,
						new CanonicalTreeParser(null, reader, commit.getTree()))) {
					if (!DiffEntry.DEV_NULL.equals(entry.getOldPath())) {
						changedPaths.add(entry.getOldPath());
					}
					if (!DiffEntry.DEV_NULL.equals(entry.getNewPath())) {
						changedPaths.add(entry.getNewPath());
					}
				}
			}
		} catch (IOException e) {
			throw new GitBridgeException("Cannot determine changes since " + time + " in " + getWorkTree(), e);
		}
		return changedPaths;
	}

	/**
	 * Deletes the content of the work tree except the Git directory and the
	 * top-level files and directories with the given names.
	 */
	public void deleteWorkTreeContent(Set<String> excludedNames) throws GitBridgeException {
		File[] children = getWorkTree().listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (Constants.DOT_GIT.equals(child.getName()) || excludedNames.contains(child.getName())) {
				continue;
			}
			try {
				FileUtils.delete(child, FileUtils.RECURSIVE);
			} catch (IOException e) {
				throw new GitBridgeException("Cannot delete " + child, e);
			}
		}
	}

	/** Replaces the given files in the work tree and index by their content at HEAD. */
	public void replaceWithHead(Collection<String> paths) throws GitBridgeException {
		if (paths.isEmpty() || isInitialRepository()) {
			return;
		}
		CheckoutCommand checkout = git.checkout().setStartPoint(Constants.HEAD);
		for (String path : paths) {
			checkout.addPath(path);
		}
		try {
			checkout.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot restore files from HEAD in " + getWorkTree(), e);
		}
	}

	/** Stages the given files (paths relative to the work tree). */
	public void add(Collection<String> paths) throws GitBridgeException {
		if (paths.isEmpty()) {
			return;
		}
		AddCommand add = git.add();
		for (String path : paths) {
			add.addFilepattern(path);
		}
		try {
			add.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot add files to the index of " + getWorkTree(), e);
		}
	}

	/** Deletes the given files (paths relative to the work tree) if present and stages their removal. */
	public void remove(Collection<String> paths) throws GitBridgeException {
		if (paths.isEmpty()) {
			return;
		}
		RmCommand rm = git.rm().setCached(true);
		for (String path : paths) {
			new File(getWorkTree(), path).delete();
			rm.addFilepattern(path);
		}
		try {
			rm.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot remove files from the index of " + getWorkTree(), e);
		}
	}

	/** Stages the modifications and deletions of all tracked files. */
	public void update() throws GitBridgeException {
		try {
			git.add().setUpdate(true).addFilepattern(".").call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot update the index of " + getWorkTree(), e);
		}
	}

	/** Reads the content of the given file of the work tree. */
	public String readContent(String path, Charset encoding) throws GitBridgeException {
		try {
			return new String(Files.readAllBytes(new File(getWorkTree(), path).toPath()), encoding);
		} catch (IOException e) {
			throw new GitBridgeException("Cannot read " + path + " in " + getWorkTree(), e);
		}
	}

	/** Replaces the content of the given file of the work tree. */
	public void replaceContent(String path, String content, Charset encoding) throws GitBridgeException {
		try {
			Files.write(new File(getWorkTree(), path).toPath(), content.getBytes(encoding));
		} catch (IOException e) {
			throw new GitBridgeException("Cannot write " + path + " in " + getWorkTree(), e);
		}
	}

	/**
	 * Commits the staged changes with the given author (also the committer),
	 * time and message.
	 *
	 * @param allowEmpty
	 *            whether to commit even if nothing is staged.
	 * @return whether a commit was made.
	 */
	public boolean commit(String userName, String email, Instant commitTime, String message, boolean allowEmpty)
			throws GitBridgeException {
		try {
			if (!allowEmpty && !hasStagedChanges()) {
				return false;
			}
			PersonIdent ident = new PersonIdent(userName, email, Date.from(commitTime),
					TimeZone.getTimeZone("UTC"));
			git.commit().setAuthor(ident).setCommitter(ident).setMessage(message).setAllowEmpty(allowEmpty).call();
			return true;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Cannot commit in " + getWorkTree(), e);
		}
	}

	/** Returns whether the index differs from HEAD. */
	private boolean hasStagedChanges() throws GitAPIException {
		Status status = git.status().call();
		return !status.getAdded().isEmpty() || !status.getChanged().isEmpty() || !status.getRemoved().isEmpty();
	}

	/** Closes the repository. */
	@Override
	public void close() {
		git.close();
	}
}
