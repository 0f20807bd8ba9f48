package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.RenameDetector;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Base class of the Git repositories that are cloned locally for analysis: the main repository of a connection and
 * its sub-modules. Provides where the local clones are kept.
 */
public abstract class GitRepositoryBase {

	/** Characters that are replaced in the readable part of clone directory names. */
	private static final String UNSAFE_CHARACTERS = "[^A-Za-z0-9._-]";

	/** The JGit repository of the local clone. */
	protected Repository repository;

	/** Returns the JGit repository of the local clone. */
	public Repository getRepository() {
		return repository;
	}

	/** The connection this repository belongs to. */
	protected GitRepositoryConnection connection;

	/** The location of the repository: a local path or file URI, or the URI of a remote repository. */
	protected URI location;

	/** Checked before remote access. */
	protected ICancelable cancelable;

	/** The registry of the sub-modules of this repository. */
	private ISubModuleRegistry subModuleRegistry;

	/** Constructor for the base class of repositories that are not opened through a connection. */
	protected GitRepositoryBase() {
		// the repository is set by the subclass
	}

	/**
	 * Opens the repository at the given location: a local repository is used in place, a remote one is cloned into
	 * the clone directory of the connection (or the existing clone is updated).
	 */
	protected GitRepositoryBase(GitRepositoryConnection connection, URI location, ICancelable cancelable)
			throws RepositoryException {
		this.connection = connection;
		this.location = location;
		this.cancelable = cancelable;
		if (isLocal(location)) {
			repository = GitUtils.getExistingLocalRepository(getLocalFile(location));
		} else {
			File cloneLocation = getLocalCloneLocation(connection.getCloneDirectory(), location,
					connection.isGerritConnection(), connection.getGerritMinimalCreationTimestamp());
			repository = GitUtils.cloneAndSetUpRepository(cloneLocation, location, connection.getCredentials(),
					cancelable);
		}
		subModuleRegistry = createSubModuleRegistry();
	}

	/** Creates the registry of the sub-modules of this repository. */
	protected abstract ISubModuleRegistry createSubModuleRegistry();

	/** Returns whether the location is a local path or file URI. */
	private static boolean isLocal(URI location) {
		return location.getScheme() == null || "file".equalsIgnoreCase(location.getScheme());
	}

	/** Returns the local directory of a local location. */
	private static File getLocalFile(URI location) {
		if (location.getScheme() == null) {
			return new File(location.getPath());
		}
		return new File(location);
	}

	/** Returns the location of the repository. */
	public URI getLocation() {
		return location;
	}

	/** Returns the local Git directory of the repository. */
	public File getLocalDirectory() {
		return repository.getDirectory();
	}

	/** Returns whether the repository has a remote that it fetches from. */
	public boolean hasRemoteConfiguration() {
		return !repository.getRemoteNames().isEmpty();
	}

	/** Returns a Git command wrapper on the repository; the caller closes it. */
	public Git createGit() {
		return new Git(repository);
	}

	/**
	 * Fetches the given ref specs (all branches if there are none) from the remote repository. A local repository is
	 * read in place and needs no synchronization.
	 */
	public void synchronize(Set<RefSpec> refSpecs) throws RepositoryException {
		if (isLocal(location)) {
			return;
		}
		try (Git git = createGit()) {
			List<RefSpec> specs = List.copyOf(refSpecs);
			if (specs.isEmpty()) {
				specs = List.of(new RefSpec("+refs/heads/*:refs/heads/*"));
			}
			FetchCommand fetch = git.fetch().setRemote(location.toString()).setRefSpecs(specs)
					.setRemoveDeletedRefs(true);
			GitUtils.configureCommand(location, connection.getCredentials(), fetch, cancelable);
			fetch.call();
		} catch (GitAPIException e) {
			throw new RepositoryException("Could not fetch from " + location + ": " + e.getMessage(), e);
		}
	}

	/** Returns the commit with the given id or ref, if the repository has it. */
	public Optional<RevCommit> getOptionalCommit(String revision) {
		try (RevWalk revWalk = new RevWalk(repository)) {
			ObjectId id = repository.resolve(revision);
			if (id == null) {
				return Optional.empty();
			}
			return Optional.of(revWalk.parseCommit(id));
		} catch (IOException | RuntimeException e) {
			return Optional.empty();
		}
	}

	/** Returns the commit with the given id or ref. */
	public RevCommit getCommit(String revision) throws RepositoryException {
		return getOptionalCommit(revision)
				.orElseThrow(() -> new RepositoryException("Commit " + revision + " not found in " + location));
	}

	/**
	 * Returns the paths of all files of the commit, prefixed with the given path. Files of sub-modules are included
	 * down to the given recursion depth.
	 */
	public Set<String> crawl(RevCommit commit, String pathPrefix, int recursionDepth) throws RepositoryException {
		Set<String> paths = new HashSet<>();
		try (TreeWalk treeWalk = new TreeWalk(repository)) {
			treeWalk.addTree(commit.getTree());
			treeWalk.setRecursive(true);
			while (treeWalk.next()) {
				String path = pathPrefix + treeWalk.getPathString();
				if (treeWalk.getFileMode(0) != FileMode.GITLINK) {
					paths.add(path);
					continue;
				}
				Optional<RevCommit> subModuleCommit = getSubModuleCommit(commit, treeWalk.getPathString(),
						treeWalk.getObjectId(0), recursionDepth);
				if (subModuleCommit.isPresent()) {
					paths.addAll(subModuleRegistry.getSubModule(commit, treeWalk.getPathString()).get()
							.crawl(subModuleCommit.get(), path + "/", recursionDepth - 1));
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
		return paths;
	}

	/**
	 * Returns the commit of the sub-module at the given path, if sub-modules are followed at this depth and the
	 * sub-module repository has it.
	 */
	private Optional<RevCommit> getSubModuleCommit(RevCommit commit, String path, ObjectId subModuleCommitId,
			int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return Optional.empty();
		}
		Optional<GitRepositoryBase> subModule = subModuleRegistry.getSubModule(commit, path);
		if (subModule.isEmpty()) {
			return Optional.empty();
		}
		return subModule.get().getOptionalCommit(subModuleCommitId.getName());
	}

	/**
	 * Returns the content of the file at the given path in the given revision, descending into sub-modules down to the
	 * given recursion depth; empty if there is no such file.
	 */
	public Optional<byte[]> getContent(String path, String revision, int recursionDepth) throws RepositoryException {
		RevCommit commit = getCommit(revision);
		try {
			TreeWalk treeWalk = TreeWalk.forPath(repository, path, commit.getTree());
			if (treeWalk != null && treeWalk.getFileMode(0) != FileMode.GITLINK) {
				return Optional.of(repository.open(treeWalk.getObjectId(0)).getBytes());
			}
			// the file may lie in a sub-module: find the longest prefix that is one
			for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
				String subModulePath = path.substring(0, slash);
				TreeWalk subModuleWalk = TreeWalk.forPath(repository, subModulePath, commit.getTree());
				if (subModuleWalk != null && subModuleWalk.getFileMode(0) == FileMode.GITLINK) {
					Optional<RevCommit> subModuleCommit = getSubModuleCommit(commit, subModulePath,
							subModuleWalk.getObjectId(0), recursionDepth);
					if (subModuleCommit.isEmpty()) {
						return Optional.empty();
					}
					return subModuleRegistry.getSubModule(commit, subModulePath).get()
							.getContent(path.substring(slash + 1), subModuleCommit.get().getName(), recursionDepth - 1);
				}
			}
			return Optional.empty();
		} catch (MissingObjectException e) {
			return Optional.empty();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Adds the changes between the parent commit and the commit to the change set, with the given prefix before each
	 * path. Renamed and copied files carry their origin in the parent (on the given parent branch). Changed
	 * sub-modules are compared down to the given recursion depth.
	 */
	public void createChangeEntries(RevCommit commit, RevCommit parent, RepositoryChangeSet changes,
			String parentBranchName, String pathPrefix, int recursionDepth) throws RepositoryException {
		CommitDescriptor parentCommit = new CommitDescriptor(parentBranchName, GitUtils.getCommitTimestamp(parent));
		try (TreeWalk treeWalk = new TreeWalk(repository)) {
			treeWalk.addTree(parent.getTree());
			treeWalk.addTree(commit.getTree());
			treeWalk.setRecursive(true);
			RenameDetector renameDetector = new RenameDetector(repository);
			renameDetector.addAll(DiffEntry.scan(treeWalk));
			for (DiffEntry entry : renameDetector.compute()) {
				String newPath = pathPrefix + entry.getNewPath();
				String oldPath = pathPrefix + entry.getOldPath();
				if (entry.getOldMode() == FileMode.GITLINK || entry.getNewMode() == FileMode.GITLINK) {
					addSubModuleChanges(entry, commit, parent, changes, parentBranchName, pathPrefix, recursionDepth);
					continue;
				}
				switch (entry.getChangeType()) {
				case ADD:
					changes.addChange(newPath, ERepositoryChangeType.ADD);
					break;
				case MODIFY:
					changes.addChange(newPath, ERepositoryChangeType.EDIT);
					break;
				case DELETE:
					changes.addChange(oldPath, ERepositoryChangeType.DELETE);
					break;
				case RENAME:
					changes.addChange(oldPath, ERepositoryChangeType.DELETE);
					changes.addChange(newPath, ERepositoryChangeType.ADD, oldPath, parentCommit);
					break;
				case COPY:
					changes.addChange(newPath, ERepositoryChangeType.ADD, oldPath, parentCommit);
					break;
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Adds the changes of a sub-module whose commit changed, was added or was removed. */
	private void addSubModuleChanges(DiffEntry entry, RevCommit commit, RevCommit parent, RepositoryChangeSet changes,
			String parentBranchName, String pathPrefix, int recursionDepth) throws RepositoryException {
		Optional<RevCommit> newCommit = Optional.empty();
		if (entry.getNewMode() == FileMode.GITLINK) {
			newCommit = getSubModuleCommit(commit, entry.getNewPath(), entry.getNewId().toObjectId(), recursionDepth);
		}
		Optional<RevCommit> oldCommit = Optional.empty();
		if (entry.getOldMode() == FileMode.GITLINK) {
			oldCommit = getSubModuleCommit(parent, entry.getOldPath(), entry.getOldId().toObjectId(), recursionDepth);
		}
		if (newCommit.isPresent() && oldCommit.isPresent()) {
			subModuleRegistry.getSubModule(commit, entry.getNewPath()).get().createChangeEntries(newCommit.get(),
					oldCommit.get(), changes, parentBranchName, pathPrefix + entry.getNewPath() + "/",
					recursionDepth - 1);
			return;
		}
		if (newCommit.isPresent()) {
			for (String path : subModuleRegistry.getSubModule(commit, entry.getNewPath()).get().crawl(newCommit.get(),
					pathPrefix + entry.getNewPath() + "/", recursionDepth - 1)) {
				changes.addChange(path, ERepositoryChangeType.ADD);
			}
		}
		if (oldCommit.isPresent()) {
			for (String path : subModuleRegistry.getSubModule(parent, entry.getOldPath()).get().crawl(oldCommit.get(),
					pathPrefix + entry.getOldPath() + "/", recursionDepth - 1)) {
				changes.addChange(path, ERepositoryChangeType.DELETE);
			}
		}
	}

	/**
	 * Opens and synchronizes the sub-modules of the given commits, and their sub-modules down to the given recursion
	 * depth.
	 */
	public void initAndSynchronizeSubModules(Set<String> commitNames, int recursionDepth) throws RepositoryException {
		if (recursionDepth <= 0) {
			return;
		}
		for (String commitName : commitNames) {
			RevCommit commit = getCommit(commitName);
			try (TreeWalk treeWalk = new TreeWalk(repository)) {
				treeWalk.addTree(commit.getTree());
				treeWalk.setRecursive(true);
				while (treeWalk.next()) {
					if (treeWalk.getFileMode(0) != FileMode.GITLINK) {
						continue;
					}
					Optional<GitRepositoryBase> subModule = subModuleRegistry.getSubModule(commit,
							treeWalk.getPathString());
					if (subModule.isPresent()) {
						String subModuleCommit = treeWalk.getObjectId(0).getName();
						if (subModule.get().getOptionalCommit(subModuleCommit).isEmpty()) {
							subModule.get().synchronize(Set.of());
						}
						if (subModule.get().getOptionalCommit(subModuleCommit).isPresent()) {
							subModule.get().initAndSynchronizeSubModules(Set.of(subModuleCommit), recursionDepth - 1);
						}
					}
				}
			} catch (IOException e) {
				throw new RepositoryException(e);
			}
		}
	}

	/** Closes the repository and those of its sub-modules. */
	public void close() {
		if (subModuleRegistry != null) {
			subModuleRegistry.close();
		}
		repository.close();
	}

	/**
	 * Returns the directory of the local clone of the repository at the given location, below the given clone
	 * directory. The directory name consists of the last path segment of the location (for readability) and a digest
	 * of the location without user information, so that each remote repository gets its own clone. Gerrit
	 * repositories that are cloned only from a minimum change creation time on get a clone of their own for each
	 * such time, as their clones hold different changes.
	 */
	public static File getLocalCloneLocation(Path cloneDirectory, URI location, boolean isGerrit,
			Long gerritMinimumCreationTimestamp) {
		String identifier = withoutUserInfo(location);
		if (isGerrit) {
			identifier += "#gerrit";
			if (gerritMinimumCreationTimestamp != null) {
				identifier += "-" + gerritMinimumCreationTimestamp;
			}
		}
		return cloneDirectory.resolve(getReadableName(location) + "-" + Digester.createMD5Digest(identifier))
				.toFile();
	}

	/** Returns the location as string, without user name and password. */
	private static String withoutUserInfo(URI location) {
		if (location.getHost() == null) {
			return location.toString();
		}
		String port = "";
		if (location.getPort() >= 0) {
			port = ":" + location.getPort();
		}
		return location.getScheme() + "://" + location.getHost() + port + location.getRawPath();
	}

	/** Returns the last path segment of the location with unsafe characters replaced, or "repository". */
	private static String getReadableName(URI location) {
		String path = location.getPath();
		if (path == null) {
			return "repository";
		}
		String[] segments = path.split("/");
		for (int i = segments.length - 1; i >= 0; i--) {
			if (!segments[i].isEmpty()) {
				return segments[i].replaceAll(UNSAFE_CHARACTERS, "_");
			}
		}
		return "repository";
	}
}
