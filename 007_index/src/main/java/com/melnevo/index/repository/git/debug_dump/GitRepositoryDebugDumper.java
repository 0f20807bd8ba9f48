/*
 * Collects Git state during a connector run and writes it to disk only when a rollback is
 * reported. The record methods keep repository snapshots, commit-to-branch maps and commit tree
 * dumps in memory, one per stage, and a later call for the same stage replaces the earlier one.
 * performDump hands writeDump to DebugDumper, which supplies the parent directory. writeDump
 * creates a timestamped folder holding one file per recorded stage plus the connector
 * configuration, branch labeler arguments and rollback id. Write failures are logged, not thrown.
 */
package com.melnevo.index.repository.git.debug_dump;

import com.google.common.collect.ImmutableList;
import com.melnevo.index.repository.git.GitMainRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.debug.DebugDumper;
import org.solmerio.engine.index.debug.EDebugDumpEvent;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Writes the debug dump for Git Repository Connectors.
 */
public class GitRepositoryDebugDumper implements IGitRepositoryDebugDumper {
	private static final Logger LOGGER = LogManager.getLogger();

	private final GitConnectorConfigurationDump configurationDump;
	/**
	 * One entry per stage. HashMap gives no iteration order, so the order in which files are
	 * written is unspecified.
	 */
	private final Map<EGitRepositoryDumpState, GitRepositoryDump> repositoryDumpsByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, Map<String, String>> branchNamesByCommitNameByState = new HashMap<>();
	private final Map<EGitRepositoryDumpState, String> commitTreesByState = new HashMap<>();
	private final ProjectInfo projectInfo;
	/**
	 * Set by performDump just before writeDump runs, because writeDump reads the rollback id from
	 * it.
	 */
	private RepositoryNeedsRollbackException rollbackException;

	public GitRepositoryDebugDumper(ProjectInfo projectInfo, String defaultBranchName,
			IncludeExcludeRegexSupport branchPatternSupport,
			PatternList importantBranchPatterns, String startRevisionOrDate, String endRevisionOrDate) {
		this.projectInfo = projectInfo;
		this.configurationDump = new GitConnectorConfigurationDump(defaultBranchName, branchPatternSupport,
				importantBranchPatterns, startRevisionOrDate, endRevisionOrDate);
	}

	@Override
	public void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository)
			throws RepositoryException {
		// The snapshot is taken now, so later changes to the repository do not alter what is
		// dumped; read failures propagate as RepositoryException.
		this.repositoryDumpsByState.put(state, getRepositoryDump(repository));
	}

	@Override
	public void recordBranchNamesByCommitName(EGitRepositoryDumpState state,
			Map<String, String> branchNamesByCommitName) {
		// Copied so that later changes by the caller do not show in the dump; Map.copyOf rejects
		// null keys or values with a NullPointerException.
		this.branchNamesByCommitNameByState.put(state, Map.copyOf(branchNamesByCommitName));
	}

	@Override
	public void recordCommitTree(EGitRepositoryDumpState state, ICommitTree commitTree) {
		// The tree is turned into its text form at record time, so later changes to the tree are
		// not reflected.
		this.commitTreesByState.put(state, commitTree.getCommitTreeDump());
	}

	@Override
	public void performDump(RepositoryNeedsRollbackException rollbackException) {
		this.rollbackException = rollbackException;
		try {
			DebugDumper.writeDump(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK, projectInfo, this::writeDump);
		} catch (IOException | JsonSerializationException e) {
			// Only logged, so a failed dump does not interrupt the rollback handling.
			LOGGER.warn("Unable to dump repository information after rollback.", e);
		}
	}

	private static GitRepositoryDump getRepositoryDump(GitMainRepository repository) throws RepositoryException {
		// try-with-resources closes the Git handle even when a command fails.
		try (Git git = repository.createGit()) {
			// all() walks commits reachable from every ref, and the returned Iterable is copied
			// into a list before the handle closes.
			List<RevCommit> commits = ImmutableList.copyOf(git.log().all().call());
			// ListMode.ALL includes remote-tracking branches as well as local ones.
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			return new GitRepositoryDump(refs, commits);
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	private void writeDump(File parentDirectory) throws JsonSerializationException, IOException {
		// A millisecond timestamp prefix keeps folders from separate dumps for the same event
		// apart.
		Path dumpDirectory = Files.createDirectories(parentDirectory.toPath()
				.resolve(System.currentTimeMillis() + "_" + EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK));

		for (Map.Entry<EGitRepositoryDumpState, GitRepositoryDump> entry : this.repositoryDumpsByState.entrySet()) {
			// For example, PRE_SYNCHRONIZE becomes "repository-state_pre-synchronize.json" via
			// getReadableName.
			Path repositoryStatePath = dumpDirectory.resolve(
					"repository-state_" + entry.getKey().getReadableName() + ".json");

			FileSystemUtils.writeFile(repositoryStatePath.toFile(),
					JsonUtils.serializeToJSONPrettyPrinted(entry.getValue()));
		}

		for (Map.Entry<EGitRepositoryDumpState, Map<String, String>> entry : this.branchNamesByCommitNameByState
				.entrySet()) {
			// For example, POST_LABEL becomes "branch-names-by-commit-name_post-label.json".
			Path branchNamesPath = dumpDirectory
					.resolve(
							"branch-names-by-commit-name_" + entry.getKey().getReadableName() + ".json");

			FileSystemUtils.writeFile(branchNamesPath.toFile(),
					JsonUtils.serializeToJSONPrettyPrinted(entry.getValue()));
		}

		for (Map.Entry<EGitRepositoryDumpState, String> entry : this.commitTreesByState.entrySet()) {
			// Written as plain text because the commit tree dump is already a string.
			Path commitTreesPath = dumpDirectory
					.resolve("commit-trees_" + entry.getKey().getReadableName() + ".txt");

			FileSystemUtils.writeFile(commitTreesPath.toFile(), entry.getValue());
		}

		// Written on every dump, even when no stage was recorded.
		Path connectorConfigurationPath = dumpDirectory.resolve("connector-configuration.json");
		FileSystemUtils.writeFile(connectorConfigurationPath.toFile(),
				JsonUtils.serializeToJSONPrettyPrinted(configurationDump));

		Path branchLabelerArgumentsPath = dumpDirectory.resolve("branch-labeler-args.txt");
		FileSystemUtils.writeFile(branchLabelerArgumentsPath.toFile(),
				configurationDump.toGitBranchLabelerCommandLineParameters());

		// The id appears both in the file name and as its content, turned into a string by
		// concatenating it with an empty string.
		Path rollbackIdPath = dumpDirectory.resolve("rollback-id_" + rollbackException.getRollbackId() + ".txt");
		FileSystemUtils.writeFile(rollbackIdPath.toFile(), rollbackException.getRollbackId() + "");
	}
}
