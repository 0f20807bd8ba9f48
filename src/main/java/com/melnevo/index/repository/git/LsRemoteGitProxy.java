package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.util.FileUtils;

/**
 * Hands out {@link LsRemoteCommand}s for listing the references of a remote
 * Git repository. Optionally the command is bound to a local, empty dummy
 * repository (created in a temporary directory), so that repository-dependent
 * settings apply to the listing. The dummy repository is removed on
 * {@link #close()}.
 */
public class LsRemoteGitProxy implements AutoCloseable {

	/** The temporary directory of the local dummy repository, or null if none. */
	private final File dummyDirectory;

	/** The local dummy repository, or null if none was created. */
	private final Repository dummyRepository;

	/**
	 * Constructor.
	 *
	 * @param repositoryIdentifier
	 *            identifier of the repository, used to name the temporary
	 *            directory of the dummy repository.
	 * @param createLocalDummy
	 *            whether the ls-remote command should run on a local dummy
	 *            repository.
	 */
	public LsRemoteGitProxy(String repositoryIdentifier, boolean createLocalDummy) throws IOException {
		if (!createLocalDummy) {
			dummyDirectory = null;
			dummyRepository = null;
			return;
		}
		String prefix = "ls-remote-";
		if (repositoryIdentifier != null) {
			prefix += repositoryIdentifier.replaceAll("[^A-Za-z0-9_.-]", "_") + "-";
		}
		dummyDirectory = Files.createTempDirectory(prefix).toFile();
		try {
			dummyRepository = Git.init().setDirectory(dummyDirectory).call().getRepository();
		} catch (Exception e) {
			FileUtils.delete(dummyDirectory, FileUtils.RECURSIVE | FileUtils.IGNORE_ERRORS);
			throw new IOException("Could not create local dummy repository in " + dummyDirectory, e);
		}
	}

	/**
	 * Returns a new {@link LsRemoteCommand}, bound to the local dummy
	 * repository if one was created.
	 */
	public LsRemoteCommand lsRemote() {
		if (dummyRepository == null) {
			return Git.lsRemoteRepository();
		}
		return new LsRemoteCommand(dummyRepository);
	}

	/** Closes and deletes the local dummy repository, if any. */
	@Override
	public void close() throws IOException {
		if (dummyRepository == null) {
			return;
		}
		dummyRepository.close();
		FileUtils.delete(dummyDirectory, FileUtils.RECURSIVE | FileUtils.RETRY);
	}
}
