package com.melnevo.index.repository.git;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;

import org.eclipse.jgit.lib.Repository;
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
