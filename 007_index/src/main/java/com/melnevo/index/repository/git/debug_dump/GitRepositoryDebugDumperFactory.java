/*
 * Decides which debug dumper a Git connector gets. The recording dumper is used only when a
 * project index exists and debug dumps for git-triggered rollbacks are enabled for the resolved
 * project. In every other case the no-op dumper is returned. Storage failures while resolving the
 * project are logged and also lead to the no-op dumper, so the choice of dumper never fails with a
 * StorageException.
 */
package com.melnevo.index.repository.git.debug_dump;

import com.melnevo.index.repository.git.GitRepositoryConnectorParameterStep;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.debug.DebugDumper;
import org.solmerio.engine.index.debug.EDebugDumpEvent;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBaseParameterStep;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

public class GitRepositoryDebugDumperFactory {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates a debug dumper for the given Git repository parameters. */
	public static IGitRepositoryDebugDumper createDebugDumper(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			GitRepositoryConnectorParameterStep gitParameterStep) throws RepositoryException {
		try {
			ProjectIndex projectIndex = gitParameterStep.getProjectIndex();
			// Without a project index the project cannot be resolved, so nothing is recorded.
			if (projectIndex == null) {
				return new NoOpGitRepositoryDebugDumper();
			}
			ProjectInfo projectInfo = projectIndex.resolveProject(connectorBaseParameterStep.getProjectId());
			// The enablement check is per project, so dumps can be switched on for only some
			// projects.
			if (!DebugDumper.isEnabled(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK, projectInfo)) {
				return new NoOpGitRepositoryDebugDumper();
			}
			return new GitRepositoryDebugDumper(projectInfo,
					connectorBaseParameterStep.getDefaultBranchName(),
					connectorBaseParameterStep.getBranchPatternSupport(),
					gitParameterStep.getImportantBranchPatterns(), connectorBaseParameterStep.getStartDateOrRevision(),
					connectorBaseParameterStep.getEndDateOrRevision());
		} catch (StorageException e) {
			// Logged at error level, but the connector continues with a dumper that records
			// nothing.
			LOGGER.error("Could not create Git Repository Debug Dumper", e);
			return new NoOpGitRepositoryDebugDumper();
		}
	}
}
