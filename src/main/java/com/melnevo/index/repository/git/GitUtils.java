package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Utilities for accessing Git repositories.
 */
public class GitUtils {

	/** Matches full commit hashes (SHA-1 or SHA-256). */
	private static final Pattern COMMIT_HASH_PATTERN = Pattern.compile("[0-9a-fA-F]{40}|[0-9a-fA-F]{64}");

	/** Prefix of the refs of local branches. */
	private static final String HEADS_PREFIX = Constants.R_HEADS;

	/** Prefix of the refs of remote-tracking branches of the origin remote. */
	private static final String ORIGIN_PREFIX = Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/";

	/** Timeout of remote operations in seconds. */
	private static final int REMOTE_TIMEOUT_SECONDS = 300;

	/**
	 * Credentials for accessing a Git repository: user name and password and, for SSH access, optionally a private
	 * key.
	 */
	public static class MelnevoGitCredentialsProvider extends UsernamePasswordCredentialsProvider {

		/** The private key for SSH access, may be {@code null}. */
		private final String privateKey;

		/** Constructor. */
		public MelnevoGitCredentialsProvider(String username, String password, String privateKey) {
			super(nullToEmpty(username), nullToEmpty(password));
			this.privateKey = privateKey;
		}

		/** Returns the private key for SSH access, may be {@code null}. */
		public String getPrivateKey() {
			return privateKey;
		}

		/** Returns the empty string for {@code null}. */
		private static String nullToEmpty(String string) {
			if (string == null) {
				return "";
			}
			return string;
		}
	}

	/**
	 * Returns the credentials provider for the given credentials, or {@code null} if neither a user name nor a private
	 * key is given (no authentication).
	 */
	public static MelnevoGitCredentialsProvider createCredentialsProvider(String username, String password,
			String privateKey) {
		if (isEmpty(username) && isEmpty(privateKey)) {
			return null;
		}
		return new MelnevoGitCredentialsProvider(username, password, privateKey);
	}

	/** Returns the credentials provider for the given user name and password, or {@code null} without user name. */
	public static MelnevoGitCredentialsProvider createCredentialsProvider(String username, String password) {
		return createCredentialsProvider(username, password, null);
	}

	/** Returns whether the given string is {@code null} or empty. */
	private static boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

	/** Returns the protocol of the given repository URL, or {@code null} if it is not supported. */
	public static EGitProtocol getProtocolFromUrl(String url) {
		return EGitProtocol.fromUrl(url).orElse(null);
	}

	/** Returns whether the given revision is a full commit hash. */
	public static boolean isCommitHash(String revision) {
		return revision != null && COMMIT_HASH_PATTERN.matcher(revision).matches();
	}

	/** Opens the existing repository at the given path (its work tree or Git directory). */
	public static Repository getExistingRepository(String path) throws RepositoryException {
		return getExistingLocalRepository(new File(path));
	}

	/** Opens the existing repository in the given directory (its work tree or Git directory). */
	public static Repository getExistingLocalRepository(File directory) throws RepositoryException {
		FileRepositoryBuilder builder = new FileRepositoryBuilder().readEnvironment().findGitDir(directory);
		if (builder.getGitDir() == null) {
			// a bare repository is its own Git directory
			builder.setGitDir(directory);
		}
		try {
			Repository repository = builder.setMustExist(true).build();
			if (!repository.getObjectDatabase().exists()) {
				repository.close();
				throw new RepositoryException("No Git repository found at " + directory);
			}
			return repository;
		} catch (IOException e) {
			throw new RepositoryException("No Git repository found at " + directory + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Configures the given remote command for the repository at the given URI: sets the credentials and a timeout.
	 * The command cannot be canceled once it runs, so the cancelable is only checked before.
	 */
	public static void configureCommand(URI uri, MelnevoGitCredentialsProvider credentialsProvider,
			TransportCommand<?, ?> command, ICancelable cancelable) throws RepositoryException {
		if (cancelable.isCanceled()) {
			throw new RepositoryException("Access to " + uri + " was canceled");
		}
		command.setCredentialsProvider(credentialsProvider);
		command.setTimeout(REMOTE_TIMEOUT_SECONDS);
	}

	/**
	 * Returns a local bare clone of the repository at the given location with all its branches, in the given
	 * directory. An existing clone is updated instead.
	 */
	public static Repository cloneAndSetUpRepository(File directory, URI location,
			MelnevoGitCredentialsProvider credentialsProvider, ICancelable cancelable) throws RepositoryException {
		ProgressMonitor progressMonitor = new CancelableProgressMonitor(cancelable);
		try {
			if (directory.exists() && new File(directory, "objects").isDirectory()) {
				Repository repository = getExistingLocalRepository(directory);
				try (Git git = new Git(repository)) {
					git.fetch().setRemote(location.toString()).setCredentialsProvider(credentialsProvider)
							.setTimeout(REMOTE_TIMEOUT_SECONDS).setProgressMonitor(progressMonitor)
							.setRefSpecs("+" + HEADS_PREFIX + "*:" + HEADS_PREFIX + "*").setRemoveDeletedRefs(true)
							.call();
				} catch (GitAPIException | RuntimeException e) {
					repository.close();
					throw e;
				}
				return repository;
			}
			try (Git git = Git.cloneRepository().setURI(location.toString()).setDirectory(directory).setBare(true)
					.setCloneAllBranches(true).setCredentialsProvider(credentialsProvider)
					.setTimeout(REMOTE_TIMEOUT_SECONDS).setProgressMonitor(progressMonitor).call()) {
				return getExistingLocalRepository(directory);
			}
		} catch (GitAPIException e) {
			throw new RepositoryException("Could not clone " + location + ": " + e.getMessage(), e);
		}
	}

	/** Returns the commit time of the given commit in milliseconds since the epoch. */
	public static long getCommitTimestamp(RevCommit commit) {
		return commit.getCommitTime() * 1000L;
	}

	/**
	 * Returns the commit time of the given revision (commit hash or ref) in milliseconds since the epoch, or empty if
	 * the revision is not a commit of the repository.
	 */
	public static Optional<Long> getTimestampFromRevision(Repository repository, String revision) {
		try (RevWalk revWalk = new RevWalk(repository)) {
			ObjectId objectId = repository.resolve(revision);
			if (objectId == null) {
				return Optional.empty();
			}
			return Optional.of(getCommitTimestamp(revWalk.parseCommit(objectId)));
		} catch (IOException | RuntimeException e) {
			return Optional.empty();
		}
	}

	/** Returns the hash of the commit the tag with the given name points to, if the tag exists. */
	public static Optional<String> getTaggedRevision(Repository repository, String tagName)
			throws RepositoryException {
		try {
			Ref tag = repository.exactRef(Constants.R_TAGS + tagName);
			if (tag == null) {
				return Optional.empty();
			}
			Ref peeledTag = repository.getRefDatabase().peel(tag);
			ObjectId commitId = peeledTag.getPeeledObjectId();
			if (commitId == null) {
				commitId = peeledTag.getObjectId();
			}
			return Optional.of(commitId.getName());
		} catch (IOException e) {
			throw new RepositoryException("Could not read tag " + tagName + ": " + e.getMessage(), e);
		}
	}

	/** Returns whether the given ref is the HEAD ref. */
	public static boolean isHeadRef(Ref ref) {
		return Constants.HEAD.equals(ref.getName());
	}

	/** Returns the name of the branch of the given local or remote-tracking branch ref. */
	public static Optional<String> getBranchNameFromRef(Ref ref) {
		String name = ref.getName();
		if (name.startsWith(HEADS_PREFIX)) {
			return Optional.of(name.substring(HEADS_PREFIX.length()));
		}
		if (name.startsWith(ORIGIN_PREFIX) && !name.equals(ORIGIN_PREFIX + Constants.HEAD)) {
			return Optional.of(name.substring(ORIGIN_PREFIX.length()));
		}
		return Optional.empty();
	}

	/** A progress monitor that reports the cancellation of the given cancelable to Git operations. */
	private static class CancelableProgressMonitor implements ProgressMonitor {

		/** The cancelable. */
		private final ICancelable cancelable;

		/** Constructor. */
		private CancelableProgressMonitor(ICancelable cancelable) {
			this.cancelable = cancelable;
		}

		/** {@inheritDoc} */
		@Override
		public void start(int totalTasks) {
			// progress is not reported
		}

		/** {@inheritDoc} */
		@Override
		public void beginTask(String title, int totalWork) {
			// progress is not reported
		}

		/** {@inheritDoc} */
		@Override
		public void update(int completed) {
			// progress is not reported
		}

		/** {@inheritDoc} */
		@Override
		public void endTask() {
			// progress is not reported
		}

		/** {@inheritDoc} */
		@Override
		public boolean isCancelled() {
			return cancelable.isCanceled();
		}

		/** {@inheritDoc} */
		@Override
		public void showDuration(boolean enabled) {
			// durations are not reported
		}
	}
}
